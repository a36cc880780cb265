/*
 * Connects Gson to CustomSsaiDescriptionRegistry, which converts custom SSAI descriptions by their
 * integration name. Reading hands the whole object text to the registry and logs a warning when
 * the registry yields nothing. Writing parses the registry's string back into a JSON tree, or
 * writes JSON null when no serializer is registered.
 */
package com.valsafen.android.internal.util.gson

import android.util.Log

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.CustomSsaiDescriptionRegistry

import java.lang.reflect.Type

private const val TAG = "CustomSsaiDescription"

internal class CustomSsaiDescriptionAdapter : JsonSerDeserializer<CustomSsaiDescription> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CustomSsaiDescription? = with(json.asJsonObject) {
        if (!has("integration")) {
            throw JsonParseException("Integration does not exist")
        }

        val integrationName = get("integration").asString
        val jsonString: String = toString() // Custom ssai serializers should use the full json to deserialize.
        // When the registry returns null, the run block logs and then yields null, so the caller
        // gets no description instead of an exception.
        CustomSsaiDescriptionRegistry.deserialize(integrationName, jsonString) ?: run {
            Log.w(TAG, "No serializer registered for custom SSAI integration \"$integrationName\"")
            null
        }
    }

    override fun serialize(ssaiDescription: CustomSsaiDescription, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jsonString = CustomSsaiDescriptionRegistry.serialize(ssaiDescription)
        if (jsonString == null) {
            Log.w(TAG, "No serializer registered for custom SSAI integration \"${ssaiDescription.customIntegration}\"")
            // JSON null keeps the rest of the enclosing document serializable when this
            // description cannot be written.
            return JsonNull.INSTANCE
        }
        // Parsing turns the registry text into nested JSON instead of a quoted string. Malformed
        // text throws here.
        return JsonParser.parseString(jsonString)
    }
}
