/*
 * Converts polymorphic ad descriptions to and from JSON by their "integration" value, handing each
 * case to Gson with a concrete subtype as the target type. THEO_ADS goes through the shared hook
 * in the companion object when one is set, and through DaiAdSource otherwise, in both directions.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.addescription.CustomAdDescription
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.internal.player.DaiAdSource

import java.lang.reflect.Type

internal class AdDescriptionAdapter : JsonSerDeserializer<AdDescription> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AdDescription = with(json.asJsonObject) {
        // The key is checked before any lookup, so an object without "integration" fails here
        // instead of in the type dispatch.
        if (!has("integration")) {
            throw JsonParseException("Integration does not exist")
        }

        val integrationStr = get("integration").asString
        val integration = AdIntegration.from(integrationStr)

        // CUSTOM is rejected, while any other result of AdIntegration.from that is not matched
        // above is read as CustomAdDescription.
        when (integration) {
            AdIntegration.GOOGLE_IMA -> context.deserialize(json, GoogleImaAdDescription::class.java)
            AdIntegration.THEO_ADS -> {
                val adapter = theoAdDescriptionAdapter
                if (adapter != null) {
                    adapter.deserialize(json, typeOfT, context)
                } else {
                    context.deserialize(json, DaiAdSource::class.java)
                }
            }
            AdIntegration.CUSTOM -> throw JsonParseException("Invalid integration: $integrationStr")
            else -> context.deserialize(json, CustomAdDescription::class.java)
        }
    }

    /**
     * The cast is unchecked because the hook is declared with an out projection and cannot take an
     * AdDescription directly.
     */
    @Suppress("UNCHECKED_CAST")
    override fun serialize(
        adDescription: AdDescription,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = when (adDescription) {
        is CustomAdDescription -> context.serialize(adDescription, CustomAdDescription::class.java)
        is GoogleImaAdDescription -> context.serialize(adDescription, GoogleImaAdDescription::class.java)
        is DaiAdSource -> context.serialize(adDescription, DaiAdSource::class.java)
        else -> {
            // Subtype checks run in order, so a DaiAdSource is already written above and only
            // other THEO_ADS objects reach the hook.
            if (adDescription.integration == AdIntegration.THEO_ADS) {
                val adapter = theoAdDescriptionAdapter
                if (adapter != null) {
                    (adapter as JsonSerDeserializer<AdDescription>).serialize(adDescription, typeOfSrc, context)
                } else {
                    context.serialize(adDescription, DaiAdSource::class.java)
                }
            } else {
                // The runtime class is the target type, so Gson looks up the object's own class.
                context.serialize(adDescription, adDescription.javaClass)
            }
        }
    }

    companion object {
        /**
         * Shared by every instance. While it stays null, THEO_ADS descriptions are read and
         * written as DaiAdSource.
         */
        var theoAdDescriptionAdapter: JsonSerDeserializer<out AdDescription>? = null
    }
}
