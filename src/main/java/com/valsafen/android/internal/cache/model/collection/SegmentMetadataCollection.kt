/*
 * Saves segment records as JSON files and reads them back filtered by one field at a time. add
 * parses the JSON, takes the first reference and an MD5 hash of the key to build a file path, and
 * hands the record to the inherited writeEntryToFile. Each filterBy method logs its argument and
 * passes a predicate from the companion object to the inherited suspend filter, so the filters
 * must run in a coroutine. The predicates test exact equality, and arrays are compared element by
 * element.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.SegmentRecord
import com.valsafen.android.internal.util.HashUtil
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.gson.GsonProvider

class SegmentMetadataCollection(cachePath: String) :
    CacheCollection<SegmentRecord>(cachePath, "segments_metadata") {

    override fun add(jsonEntry: String) {
        // The message is built only when the tag is enabled. It then goes both to Logcat and to
        // Logger2.dispatchLog, and every method in this class logs the same way.
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        val segmentRecord = GsonProvider.fromJson(jsonEntry, SegmentRecord::class.java)
        // Only the first reference picks the directory, and an empty references array makes this
        // index throw.
        val ref = segmentRecord.references[0]
        // Records with the same key get the same file name, so a second add with the same key and
        // first reference targets the same path.
        val filename = HashUtil.md5(segmentRecord.key)
        // No separator is added between cachePath and ref. With cachePath "c/", ref "r" and
        // currentDir "d", the path is "c/r/d/<md5 of key>".
        writeEntryToFile("$cachePath$ref/$currentDir/$filename", segmentRecord)
    }

    suspend fun filterByByteSize(byteSize: Int): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByByteSize: $byteSize"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesByteSize(byteSize, it) }
    }

    suspend fun filterByManifestURL(manifestURL: String?): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByManifestURL: $manifestURL"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesManifestURL(manifestURL, it) }
    }

    suspend fun filterByQualityId(qualityId: String?): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByQualityId: $qualityId"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesQualityId(qualityId, it) }
    }

    suspend fun filterByReferences(references: Array<String>?): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByReferences: ${references.contentToString()}"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesReferences(references, it) }
    }

    suspend fun filterBySegmentURL(segmentURL: String?): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterBySegmentURL: $segmentURL"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesSegmentURL(segmentURL, it) }
    }

    suspend fun filterByStartsAndEnds(startsAndEnds: DoubleArray?): List<SegmentRecord> {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByStartsAndEnds: ${startsAndEnds.contentToString()}"
            Log.v("THEO_Cache", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesStartsAndEnds(startsAndEnds, it) }
    }

    companion object {
        fun matchesByteSize(byteSize: Int, record: SegmentRecord): Boolean {
            return record.byteSize == byteSize
        }

        /**
         * contentEquals compares position by position, so the same values in another order, or
         * arrays of different lengths, do not match.
         */
        fun matchesStartsAndEnds(startsAndEnds: DoubleArray?, record: SegmentRecord): Boolean {
            return record.startsAndEnds.contentEquals(startsAndEnds)
        }

        fun matchesReferences(references: Array<String>?, record: SegmentRecord): Boolean {
            return record.references.contentEquals(references)
        }

        fun matchesManifestURL(manifestURL: String?, record: SegmentRecord): Boolean {
            return record.manifestURL == manifestURL
        }

        fun matchesQualityId(qualityId: String?, record: SegmentRecord): Boolean {
            return record.qualityId == qualityId
        }

        fun matchesSegmentURL(segmentURL: String?, record: SegmentRecord): Boolean {
            // The argument is compared with the record's segmentURLsegmentByteRange field as a
            // plain string, with no parsing of URL or range.
            return record.segmentURLsegmentByteRange == segmentURL
        }
    }
}
