/*
 * Converts the ad integration value between a JSON string and AdDescription.InternalAdIntegration
 * in both directions. A string that AdIntegration.from recognises becomes Known, and any other
 * string becomes Custom holding the raw text. Serialize writes each case back as a single string
 * primitive, so a Custom value comes back unchanged.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.api.source.addescription.AdDescription

import java.lang.reflect.Type

internal object AdIntegrationSerializer :
    JsonSerDeserializer<AdDescription.InternalAdIntegration> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AdDescription.InternalAdIntegration {
        val adIntegrationString = json.asString
        // asString needs a primitive, so an object or array fails here before the lookup; a null
        // result from from selects the Custom branch.
        val adIntegration = AdIntegration.from(adIntegrationString)

        return if (adIntegration != null) {
            // Known never holds CUSTOM: a string that maps to CUSTOM is rejected instead of being
            // wrapped.
            if (adIntegration == AdIntegration.CUSTOM) {
                throw JsonParseException("Invalid integration: $adIntegrationString")
            }

            AdDescription.InternalAdIntegration.Known(adIntegration)
        } else {
            AdDescription.InternalAdIntegration.Custom(adIntegrationString)
        }
    }

    override fun serialize(
        src: AdDescription.InternalAdIntegration,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = when (src) {
        is AdDescription.InternalAdIntegration.Known -> {
            val string = src.value.adIntegration
            JsonPrimitive(string)
        }

        is AdDescription.InternalAdIntegration.Custom -> {
            JsonPrimitive(src.value)
        }
    }
}
