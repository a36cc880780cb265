/*
 * Stores segment data records as files and finds them by manifest URL or segment URL. The JSON add
 * parses the string into a SegmentDataRecord and passes it to the typed add. The typed add writes
 * the record at cachePath, first reference, currentDir and an MD5 of the record key, joined in
 * that order. Both lookups hand a predicate to the inherited filter.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.SegmentDataRecord
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.HashUtil

internal class SegmentCollection(cachePath: String):
    CacheCollection<SegmentDataRecord>(cachePath, "segments") {

    override fun add(jsonEntry: String) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "SegmentCollection add: $jsonEntry"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        var model = GsonProvider.fromJson(jsonEntry, SegmentDataRecord::class.java)
        // Delegating here keeps a single rule for building the path of each stored segment.
        add(model)
    }

    suspend fun filterByManifestURL(manifestURL: String): List<SegmentDataRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "SegmentCollection - filterByManifestURL: $manifestURL"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return filter {
            (it.manifestURL == manifestURL)
        }
    }

    suspend fun filterBySegmentURL(segmentURL: String): List<SegmentDataRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "SegmentCollection - filterBySegmentURL: $segmentURL"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        // The given URL is compared against segmentURLsegmentByteRange, so a record matches only
        // when that stored value equals the string exactly.
        return filter {
            (it.segmentURLsegmentByteRange == segmentURL)
        }
    }

    fun add(segmentEntry: SegmentDataRecord) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "SegmentCollection add: ${segmentEntry.key}"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        // An empty references array throws here, before anything is written.
        val id = segmentEntry.references[0]
        val key = HashUtil.md5(segmentEntry.key)
        // Hashing the key gives a fixed-form file name, so the same key always lands on the same
        // file, and cachePath must already end with a separator.
        val path = "$cachePath$id/$currentDir/$key"
        writeEntryToFile(path, segmentEntry)
    }
}
