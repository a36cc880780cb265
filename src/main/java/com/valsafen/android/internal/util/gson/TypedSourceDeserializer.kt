/*
 * Maps a JSON source object to a concrete TypedSource subclass. The integration member is checked
 * first: two recognised integrations pick their source classes, and NONE falls through. The type
 * member is then compared with two mime types, and anything else is read as a plain TypedSource.
 * Each branch turns the object back into a string and parses it again through
 * GsonProvider.fromJson rather than through the given context.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.mediatailor.MediaTailorSource
import com.valsafen.android.api.theolive.TheoLiveSource
import com.valsafen.android.internal.source.MillicastSource
import com.valsafen.android.internal.source.SourceIntegration

import java.lang.reflect.Type

internal class TypedSourceDeserializer : JsonDeserializer<TypedSource> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TypedSource {
        val jsonObject = json.asJsonObject

        if (jsonObject.has("integration")) {
            // Any value other than the three named cases, including one that
            // SourceIntegration.from does not recognise, throws, so only NONE or a missing
            // integration member reaches the type check.
            val sourceIntegration = SourceIntegration.from(jsonObject["integration"].asString)

            when (sourceIntegration) {
                SourceIntegration.MEDIATAILOR -> {
                    return GsonProvider.fromJson(
                        jsonObject.toString(),
                        MediaTailorSource::class.java
                    )
                }
                SourceIntegration.THEOLIVE -> {
                    return GsonProvider.fromJson(
                        jsonObject.toString(),
                        TheoLiveSource::class.java
                    )
                }
                SourceIntegration.NONE -> {
                    // fallthrough
                }
                else -> throw JsonParseException("Deserializer NOT implemented")
            }
        }

        // A type that matches neither mime type is not an error; it falls through to the plain
        // read below.
        if (jsonObject.has("type")) {
            if (jsonObject["type"].asString == SourceType.THEOLIVE.mimeType) {
                return GsonProvider.fromJson(
                    json.toString(),
                    TheoLiveSource::class.java
                )
            } else if (jsonObject["type"].asString == SourceType.MILLICAST.mimeType) {
                return GsonProvider.fromJson(
                    json.toString(),
                    MillicastSource::class.java
                )
            }
        }

        // fromJson sends TypedSource to the base gson, which, unlike the SourceDescription
        // instances this deserializer is registered on, is built without it, so this read does not
        // re-enter here.
        return GsonProvider.fromJson(jsonObject.toString(), TypedSource::class.java)
    }
}
