/*
 * Chooses the SSAI description type from the integration member. GOOGLE_DAI leads to
 * GoogleDaiConfiguration, and every other result of SsaiIntegration.from, including a value it
 * does not recognise, leads to CustomSsaiDescription. A JSON object without integration raises
 * JsonParseException.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.api.source.ssai.SsaiIntegration

import java.lang.reflect.Type

internal class SsaiDescriptionDeserializer : JsonDeserializer<SsaiDescription> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SsaiDescription =
        if (json.asJsonObject.has("integration")) {
            val integration = SsaiIntegration.from(json.asJsonObject["integration"].asString)
            when (integration) {
                SsaiIntegration.GOOGLE_DAI -> {
                    // GoogleDaiConfigurationDeserializer, registered on the same instance, handles
                    // this request and picks VOD or live; CustomSsaiDescription goes to its own
                    // hierarchy adapter.
                    context.deserialize(json, GoogleDaiConfiguration::class.java)
                }
                else -> context.deserialize(json, CustomSsaiDescription::class.java)
            }
        } else {
            throw JsonParseException("Integration does not exist")
        }
}
