/*
 * Picks the concrete Google DAI configuration class from the availabilityType member of the JSON
 * object, then hands the same JSON back to Gson for that class. A missing member, or a value that
 * StreamType.from does not map to VOD or LIVE, ends in JsonParseException.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.StreamType
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration

import java.lang.reflect.Type

internal class GoogleDaiConfigurationDeserializer : JsonDeserializer<GoogleDaiConfiguration> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GoogleDaiConfiguration =
        if (json.asJsonObject.has("availabilityType")) {
            val availabilityType: StreamType? = StreamType.from(json.asJsonObject["availabilityType"].asString)
            when (availabilityType) {
                // GsonProvider registers this deserializer with registerTypeAdapter, which matches
                // only GoogleDaiConfiguration itself, so asking for the concrete class does not
                // come back here.
                StreamType.VOD -> context.deserialize(json, GoogleDaiVodConfiguration::class.java)
                StreamType.LIVE -> context.deserialize(json, GoogleDaiLiveConfiguration::class.java)
                else -> throw JsonParseException("StreamType does not exist")
            }
        } else {
            throw JsonParseException("AvailabilityType does not exist")
        }
}
