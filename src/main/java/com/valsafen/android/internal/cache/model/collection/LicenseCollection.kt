/*
 * Stores offline license records as files and finds them by key-set id or by reference list. add
 * parses a JSON string into an OfflineLicenseRecord and writes it at a path built from its first
 * reference and an MD5 of its key. Both lookups hand a predicate to the inherited filter.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.OfflineLicenseRecord
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.HashUtil

internal class LicenseCollection(cachePath: String):
    CacheCollection<OfflineLicenseRecord>(cachePath, "licenses") {

    override fun add(jsonEntry: String) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "LicenseCollection add: $jsonEntry"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        var model = GsonProvider.fromJson(jsonEntry, OfflineLicenseRecord::class.java)
        // The first reference names the directory that groups this entry, so an empty references
        // array throws here before anything is written.
        val id = model.references[0]
        val key = HashUtil.md5(model.key)
        // Example: cachePath "/c/" and reference "t1" give "/c/t1/<currentDir>/<md5 of key>". No
        // separator is inserted after cachePath, so cachePath must already end with one.
        val path = "$cachePath$id/$currentDir/$key"
        writeEntryToFile(path, model)
    }

    suspend fun filterByOfflineLicenseKeySetId(offlineLicenseKeySetId: String): List<OfflineLicenseRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "LicenseCollection - filterByOfflineLicenseKeySetId: $offlineLicenseKeySetId"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return filter { (it.offlineLicenseKeySetId == offlineLicenseKeySetId) }
    }

    suspend fun filterByReferences(references: Array<String>): List<OfflineLicenseRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "LicenseCollection - filterByReferences: ${references.contentToString()}"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        // contentEquals compares the arrays element by element in order, so the same references in
        // a different order do not match.
        return filter { (it.references.contentEquals(references)) }
    }
}
