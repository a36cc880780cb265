/*
 * Holds a segment's bytes along with its URL-and-range string, manifest URL and references, and
 * keeps the bytes out of Java serialization.
 */
package com.valsafen.android.internal.cache.model

import java.nio.ByteBuffer

// Segment data cached by segment URL and byte range.
class SegmentDataRecord(
    key: String,
    val segmentURLsegmentByteRange: String,
    val manifestURL: String,
    data: ByteBuffer,
    val references: Array<String>
) : CacheRecord(
    key
) {
    /**
     * Because this field is transient, writing the record out leaves the buffer out, and a
     * deserialized record does not carry it.
     */
    @Transient
    var data: ByteBuffer

    init {
        // Runs only when the constructor is called in code, not when Java deserialization rebuilds
        // the object.
        this.data = data
    }

    companion object {
        private const val serialVersionUID = 8388140471332328602L
    }
}
