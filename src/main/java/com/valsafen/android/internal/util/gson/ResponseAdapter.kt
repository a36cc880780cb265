/*
 * Reads a recorded response from JSON into a ResponseData, which is returned as a Response. The
 * nested request goes through the Gson context, so whatever adapter Gson has for Request applies.
 * Headers become a map of strings, and the body is decoded from Base64.
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.internal.contentprotection.ResponseData

import java.lang.reflect.Type

internal class ResponseAdapter : JsonDeserializer<Response> {

    override fun deserialize(
        json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
    ): Response {
        val jsonObject = json.asJsonObject
        // Arguments follow the ResponseData constructor order. Any missing key makes the matching
        // access throw before the object is built.
        return ResponseData(
            context.deserialize(jsonObject.get("request"), Request::class.java),
            jsonObject.get("url").asString,
            jsonObject.get("status").asInt,
            jsonObject.get("statusText").asString,
            jsonObject["headers"].asJsonObject.entrySet().associate { it.key to it.value.asString },
            Base64.decode(jsonObject.get("body").asString, Base64.DEFAULT)
        )
    }
}
