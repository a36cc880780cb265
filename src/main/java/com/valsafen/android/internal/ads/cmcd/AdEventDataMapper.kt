/*
 * Turns an ad or an ad break into event data: a map with a single entry, whose key is a fixed
 * constant for that kind and whose value is the JSON text of the object's serializable form.
 */
package com.valsafen.android.internal.ads.cmcd

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val CMCD_PARAM_NAME_AD = "com.dolby.optiview-ad"
private const val CMCD_PARAM_NAME_AD_BREAK = "com.dolby.optiview-adbreak"

/**
 * With explicitNulls off, null properties are left out of the JSON instead of being written as
 * null.
 */
private val JSON_PARSER = Json {
    explicitNulls = false
}

fun Ad.asEventData(): Map<String, String> {
    val serialized = toSerializable()
    val json = JSON_PARSER.encodeToString(serialized)
    return mapOf(CMCD_PARAM_NAME_AD to json)
}

fun AdBreak.asEventData(): Map<String, String> {
    val serialized = toSerializable()
    val json = JSON_PARSER.encodeToString(serialized)
    return mapOf(CMCD_PARAM_NAME_AD_BREAK to json)
}
