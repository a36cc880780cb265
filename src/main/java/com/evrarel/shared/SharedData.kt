/*
 * Reads two JSON files from the app assets once each and caches the decoded results in volatile
 * fields, using double-checked locking on this object. init must run first to store a context;
 * either loader called before it throws IllegalStateException. The header-name set is derived from
 * the cached header config.
 */
package com.evrarel.shared

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Loads the shared JSON config bundled in the app assets under evrarel/:
 *   - redaction-patterns.json
 *   - sensitive-headers.json
 *
 * Initialize once with an Android context before use.
 */
object SharedData {
    /**
     * Unknown keys in the asset JSON are skipped instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    @Volatile private var context: Context? = null
    @Volatile private var redactionPatterns: List<RedactionPattern>? = null
    @Volatile private var sensitiveHeaders: SensitiveHeadersConfig? = null
    @Volatile private var sensitiveHeaderNames: Set<String>? = null
    @Volatile private var headerNameCache: Set<String>? = null

    /**
     * Storing the application context avoids holding on to a short-lived caller context; a later
     * call replaces it, but anything already cached is not reloaded.
     */
    fun init(ctx: Context) { context = ctx.applicationContext }

    fun loadSensitiveHeaders(): SensitiveHeadersConfig = sensitiveHeaders ?: synchronized(this) {
        // Re-checked under the lock so a thread that waited does not read and decode the file
        // again.
        sensitiveHeaders ?: run {
            val ctx = checkNotNull(context) {
                "SharedData not initialized — call SharedData.init(context) before reading shared JSON. " +
                    "EvraRel.start(context, config) handles this automatically."
            }
            val text = ctx.assets.open("evrarel/sensitive-headers.json")
                .bufferedReader()
                .use { it.readText() }
            // If decoding throws, the field stays null and the next call retries.
            json.decodeFromString<SensitiveHeadersConfig>(text).also { sensitiveHeaders = it }
        }
    }

    fun getSensitiveHeaderNames(): Set<String> = sensitiveHeaderNames ?: synchronized(this) {
        // Lowercasing merges names differing only in case, such as "Authorization" and
        // "authorization"; the nested lock is re-entrant.
        sensitiveHeaderNames ?: loadSensitiveHeaders()
            .headerNames
            .map { it.lowercase() }
            .toSet()
            .also { sensitiveHeaderNames = it }
    }

    fun loadRedactionPatterns(): List<RedactionPattern> = redactionPatterns ?: synchronized(this) {
        redactionPatterns ?: run {
            val ctx = checkNotNull(context) {
                "SharedData not initialized — call SharedData.init(context) before reading shared JSON. " +
                    "EvraRel.start(context, config) handles this automatically."
            }
            val text = ctx.assets.open("evrarel/redaction-patterns.json")
                .bufferedReader()
                .use { it.readText() }
            json.decodeFromString<RedactionConfig>(text).patterns.also { redactionPatterns = it }
        }
    }
}
