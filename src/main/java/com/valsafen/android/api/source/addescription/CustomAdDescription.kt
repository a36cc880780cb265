package com.valsafen.android.api.source.addescription

/**
 * Base class for ad descriptions of custom ad integrations.
 */
abstract class CustomAdDescription : AdDescription {

  /**
   * Ad description. Extend `CustomAdDescription` to create custom ad descriptions.
   *
   * @param customIntegration The custom identifier used to tag this type of ad description.
   */
  protected constructor(customIntegration: String) : super(customIntegration)

  /**
   * The custom ad integration identifier of the custom ad description.
   */
  val customIntegration: String
    get() = (internalIntegration as InternalAdIntegration.Custom).value

}
