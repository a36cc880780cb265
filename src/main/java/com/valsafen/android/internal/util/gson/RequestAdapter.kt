/*
 * Converts a content protection Request to a JSON object with url, method, headers and body, and
 * back again. The body is stored with Base64.DEFAULT, which wraps long output with line breaks
 * that decoding accepts.
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod

import java.lang.reflect.Type
import java.util.Locale

internal class RequestAdapter : JsonSerDeserializer<Request> {

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
    ): Request {
        val jsonObject = json.asJsonObject
        return with(jsonObject) {
            // Every key is required. A missing key makes get return null, and the access after it
            // throws.
            Request(get("url").asString).also {
                // Uppercasing with Locale.ROOT turns "post" into "POST" on any device locale. The
                // enum lookup throws IllegalArgumentException for an unknown name.
                it.method = RequestMethod.valueOf(get("method").asString.uppercase(Locale.ROOT))
                // Header values must be JSON primitives. The map is copied into a mutable one
                // before it is assigned.
                it.headers = get("headers").asJsonObject.entrySet().associate { entry -> entry.key to entry.value.asString }.toMutableMap()
                it.body = Base64.decode(get("body").asString, Base64.DEFAULT)
            }
        }
    }

    override fun serialize(
        request: Request, typeOfSrc: Type, context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().apply {
            addProperty("url", request.url)
            // The enum's toString text is written here. Reading uppercases it before the lookup.
            addProperty("method", request.method.toString())
            add("headers", JsonObject().apply {
                request.headers.forEach { (key, value) ->
                    addProperty(key, value)
                }
            })
            // DEFAULT encoding matches the decoding in deserialize, so the body round-trips byte
            // for byte.
            addProperty("body", Base64.encodeToString(request.body, Base64.DEFAULT))
        }
    }
}
