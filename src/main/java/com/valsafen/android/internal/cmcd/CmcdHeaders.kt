/*
 * Renders a map of CMCD keys and values as one header string: null values are dropped, each entry
 * is formatted by its value type, and the formatted pairs are sorted and joined with commas. It
 * also maps key-system ids to reverse-domain names.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.api.contentprotection.KeySystemId

private const val CMCD_VERSION = 2

// Wraps a value in double quotes, escaping backslashes and double quotes.
private inline fun quote(value: String): CharSequence {
    val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
    return buildString {
        append('"')
        append(escaped)
        append('"')
    }
}

/**
 * Sorting the whole formatted pairs orders them by key, e.g. {sid="a", bl=300} gives
 * bl=300,sid="a".
 */
fun Map<String, Any?>.serializeNonNullHeaderValues(): String {
    return this.filterValues { it != null }
        .map { entry -> entry.serializeHeaderValue() }
        .sorted()
        .joinToString(",")
}

fun Map.Entry<String, Any?>.serializeHeaderValue(): String {
    val (k, v) = this
    return when {
        v is Boolean -> if (v) k else "$k=false"
        v is CMCDToken -> "$k=${v.value}"
        v is List<*> -> "$k=(${v.filterIsInstance<String>().joinToString(separator = " ") { quote(it) }})"
        v is String -> "$k=${quote(v)}"
        else -> "$k=${v.toString()}"
    }
}

fun KeySystemId.toReverseDomain() = when (this) {
    KeySystemId.WIDEVINE -> "com.widevine.alpha"
    KeySystemId.PLAYREADY -> "com.microsoft.playready"
    KeySystemId.CLEAR_KEY -> "org.w3.clearkey"
    KeySystemId.FAIRPLAY -> "com.apple.fps"
}
