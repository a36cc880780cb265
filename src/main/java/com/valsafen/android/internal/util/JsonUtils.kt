/*
 * Serializes a value with the SDK's Gson and then makes the text pure ASCII.
 */
package com.valsafen.android.internal.util

import com.valsafen.android.internal.util.gson.GsonProvider

object JsonUtils {

    /**
     * Writes [value] as JSON through the SDK's Gson, with every non-ASCII character escaped as
     * \uXXXX.
     */
    @JvmStatic
    fun jsonStringifyAscii(value: Any): String? {
        val json = GsonProvider.toJson(value)
        val out = StringBuilder(json.length)
        for (c in json) {
            if (c.code < 0x80) out.append(c) else out.append(String.format("\\u%04x", c.code))
        }
        return out.toString()
    }
}
