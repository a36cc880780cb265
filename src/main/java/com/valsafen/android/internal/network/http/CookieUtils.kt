/*
 * Helpers that read a Cookie header from a CookieHandler and store cookies into it. Each helper
 * logs and swallows any exception from the handler, so a cookie failure never throws to the
 * caller.
 */
package com.valsafen.android.internal.network.http

import android.util.Log
import com.valsafen.android.internal.util.MapUtils
import java.net.CookieHandler
import java.net.URI

internal fun CookieHandler.getCookieHeader(uri: URI, headers: Map<String, List<String>>): String? {

    val cookieHeaders: Map<String, List<String>> = try {
        get(uri, headers)
    } catch (e: Exception) {
        Log.w("THEO_HTTP", "Failed to read cookies from CookieHandler", e)
        // A failed read counts as having no cookies, so the function returns null.
        mapOf<String, List<String>>()
    }

    // Construct the Cookie header
    val cookieList = MapUtils.get(cookieHeaders, "Cookie", caseInsensitive = true)
    if (cookieList != null) {
        // Joins values with "; ", e.g. ["a=1", "b=2"] gives "a=1; b=2".
        val buffer = StringBuilder()
        cookieList.forEach {
            buffer.append(it)
            buffer.append("; ")
        }
        return buffer.trimEnd().removeSuffix(";").toString()
    }

    return null

}

internal fun CookieHandler.storeCookiesFromHeaders(
    uri: URI,
    headers: Map<String, List<String>>
) {

    try {
        put(uri, headers)
    } catch (e: Exception) {
        Log.w("THEO_HTTP", "Failed to store cookies in CookieHandler", e)
    }

}
