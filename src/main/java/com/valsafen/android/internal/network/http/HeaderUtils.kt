/*
 * Converts headers between a map of value lists and a map of one comma-joined string per name, and
 * reports whether a Content-Encoding other than identity is set.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.internal.util.get

const val BUFFER_SIZE = 65536

const val MAX_NUMBER_OF_REDIRECTIONS = 20

/** HttpURLConnection's status line, under a null key, is no header and is left out. */
internal fun flattenHttpHeaders(headersWithLists: Map<String?, List<String>>): MutableMap<String, String> =
    headersWithLists.mapNotNull { (k, v) ->
        k?.let { it to v.joinToString(",") }
    }.toMap(LinkedHashMap())

/**
 * Each value becomes a one-element list, so "a,b" stays one string.
 */
internal fun unflattenHttpHeaders(headers: Map<String, String>): Map<String, List<String>> =
    headers.mapValues { (_, v) -> listOf(v) }

internal fun isCompressed(headers: Map<String, String>): Boolean =
    headers.get("Content-Encoding", true)?.let {
        // A missing header gives false; "gzip" gives true and "IDENTITY" gives false.
        !it.equals("identity", ignoreCase = true)
    } ?: false
