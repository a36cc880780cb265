/*
 * Stores manifest responses as ResponseRecord files and finds them by location URL, response URL
 * or reference list. The JSON add parses the string and hands the record to the typed add. The
 * typed add builds a path from the first reference and an MD5 of the record key, then writes the
 * record there. Each lookup passes a predicate to the inherited filter.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.ResponseRecord
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.HashUtil

internal class ManifestCollection(cachePath: String):
    CacheCollection<ResponseRecord>(cachePath, "manifests") {

    override fun add(jsonEntry: String) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ManifestCollection add: $jsonEntry"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        var model = GsonProvider.fromJson(jsonEntry, ResponseRecord::class.java)
        // The JSON add delegates here, so records that arrive as JSON and records that arrive as
        // objects follow one path-building rule.
        add(model)
    }

    suspend fun filterByLocationURL(locationURL: String): List<ResponseRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ManifestCollection - filterByLocationURL: $locationURL"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return filter {
            (it.locationURL == locationURL)
        }
    }

    suspend fun filterByReferences(references: Array<String>): List<ResponseRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ManifestCollection - filterByReferences: ${references.contentToString()}"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return filter {
            // The references are compared element by element and in order, not by array identity.
            it.references.contentEquals(references)
        }
    }

    suspend fun filterByResponseURL(responseURL: String): List<ResponseRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ManifestCollection - filterByResponseURL: $responseURL"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return filter {
            (it.responseURL == responseURL)
        }
    }

    fun add(manifestEntry: ResponseRecord) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ManifestCollection add: ${manifestEntry.key}"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        // This throws if references is empty; the first reference is the directory that groups
        // this entry.
        val id = manifestEntry.references[0]
        // Hashing the key turns any key string into a fixed-form file name, so the same key always
        // maps to the same file.
        val key = HashUtil.md5(manifestEntry.key)
        // No separator is added after cachePath, so cachePath is expected to end with one.
        val path = "$cachePath$id/$currentDir/$key"
        writeEntryToFile(path, manifestEntry)
    }
}
