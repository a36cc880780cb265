/*
 * Describes a cached segment without its bytes: its quality id, byte size, startsAndEnds doubles
 * and references, keyed by segment URL and byte range.
 */
package com.valsafen.android.internal.cache.model

// Metadata for a segment cached by segment URL and byte range.
class SegmentRecord(
    key: String,
    val segmentURLsegmentByteRange: String,
    val manifestURL: String,
    val qualityId: String,
    val byteSize: Int,
    val startsAndEnds: DoubleArray,
    val references: Array<String>
) : CacheRecord(key) {
    /**
     * Returns a new record with only the references replaced; every other field, including the
     * startsAndEnds array, is passed through as the same object.
     */
    fun copy(references: Array<String> = this.references): SegmentRecord =
        SegmentRecord(key, segmentURLsegmentByteRange, manifestURL, qualityId, byteSize, startsAndEnds, references)

    companion object {
        // This value must stay fixed so records written earlier can still be deserialized.
        private const val serialVersionUID = 5484592782893342042L
    }
}
