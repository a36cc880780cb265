package com.valsafen.android.api.source.addescription

/**
 * Serializer for custom [CustomAdDescription]s.
 */
interface CustomAdDescriptionSerializer {

  /**
   * Converts [json] to a [CustomAdDescription].
   */
  fun fromJson(json: String) : CustomAdDescription

  /**
   * Converts [value] to JSON.
   */
  fun toJson(value: CustomAdDescription): String

}
