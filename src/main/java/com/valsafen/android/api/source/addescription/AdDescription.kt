package com.valsafen.android.api.source.addescription

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.internal.util.gson.AdIntegrationSerializer

/**
 * Base class for ad descriptions based on values present in [AdIntegration].
 */
abstract class AdDescription private constructor(
  @SerializedName("integration")
  internal val internalIntegration: InternalAdIntegration,
) {
  /**
   * Ad description for a built-in ad integration.
   */
  constructor(integration: AdIntegration) : this(InternalAdIntegration.Known(integration)) {
    // The CUSTOM value is reserved for string identifiers; a built-in description carrying it
    // would report CUSTOM without any identifier to serialize.
    require(integration != AdIntegration.CUSTOM) { "Custom ad descriptions must extend CustomAdDescription" }
  }

  /**
   * Ad description. Extend `CustomAdDescription` to create custom ad descriptions.
   */
  constructor(customIntegration: String) : this(InternalAdIntegration.Custom(customIntegration)) {
    // CustomAdDescription reads its identifier by casting to Custom, so only that subclass may
    // take this path.
    require(this is CustomAdDescription) { "Custom ad descriptions must extend CustomAdDescription" }
    // Rejecting identifiers that map to a built-in integration keeps the serialized integration
    // value unambiguous.
    require(AdIntegration.from(customIntegration) == null) { "Custom ad integration identifier must not collide with built-in ${AdIntegration.from(customIntegration)} integration" }
  }

  /**
   * The ad integration of the ad description.
   */
  val integration: AdIntegration
    get() = when (val i = internalIntegration) {
      is InternalAdIntegration.Known -> i.value
      is InternalAdIntegration.Custom -> AdIntegration.CUSTOM
    }

  /**
   * The adapter writes either the known enum or the raw custom string under the same "integration"
   * key.
   */
  @JsonAdapter(AdIntegrationSerializer::class)
  sealed interface InternalAdIntegration {
    @JvmInline
    value class Known(val value: AdIntegration): InternalAdIntegration
    @JvmInline
    value class Custom(val value: String): InternalAdIntegration
  }
}
