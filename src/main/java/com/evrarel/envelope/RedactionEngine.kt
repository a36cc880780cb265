/*
 * Scrubs recorded traffic: redact passes a URL through every bundled pattern in file order, each
 * pass rewriting the previous result, and filterHeaders drops the headers named as sensitive.
 */
package com.evrarel.envelope

import com.evrarel.shared.SharedData

/** Redaction of recorded traffic by the SDK's bundled patterns and sensitive header names. */
object RedactionEngine {
    /** Each pattern of evrarel/redaction-patterns.json, in order, replaced in the URL. */
    fun redact(url: String): String =
        SharedData.loadRedactionPatterns().fold(url) { acc, p -> Regex(p.pattern).replace(acc, p.replacement) }

    /** The headers without those that evrarel/sensitive-headers.json names (in any case). */
    fun filterHeaders(headers: Map<String, String>): Map<String, String> {
        val sensitive = SharedData.getSensitiveHeaderNames()
        // Keys are lowercased before the lookup, so a listed name matches only if the set holds it
        // in lowercase.
        return headers.filterKeys { it.lowercase() !in sensitive }
    }
}
