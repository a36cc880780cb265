/*
 * Connects Gson to CustomAdDescriptionRegistry, which converts custom ad descriptions by their
 * integration name. Reading passes the whole object text to the registry. Writing parses the
 * registry's string back into a JSON tree, or writes JSON null with a warning when the registry
 * returns nothing.
 */
package com.valsafen.android.internal.util.gson

import android.util.Log

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.valsafen.android.api.source.addescription.CustomAdDescription
import com.valsafen.android.api.source.addescription.CustomAdDescriptionRegistry

import java.lang.reflect.Type

private const val TAG = "CustomAdDescription"

internal class CustomAdDescriptionAdapter : JsonSerDeserializer<CustomAdDescription> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CustomAdDescription? = with(json.asJsonObject) {
        if (!has("integration")) {
            throw JsonParseException("No integration specified for custom ad description")
        }

        val integrationName = get("integration").asString
        val jsonStr = toString() // Custom ad description serializers should use the full json to deserialize.
        // The registry's result is returned as is, so this method can yield null.
        CustomAdDescriptionRegistry.deserialize(integrationName, jsonStr)
    }

    override fun serialize(
        adDescription: CustomAdDescription,
        typeOfT: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonString = CustomAdDescriptionRegistry.serialize(adDescription)
        if (jsonString == null) {
            Log.w(TAG, "No serializer registered for custom ad description \"${adDescription.customIntegration}\"")
            // Returning JSON null instead of throwing lets the surrounding serialization go on
            // without this value.
            return JsonNull.INSTANCE
        }
        // Parsing embeds the text as nested JSON rather than a quoted string. Malformed text makes
        // Gson throw here.
        return JsonParser.parseString(jsonString)
    }
}
