package com.valsafen.android.internal.upstream

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util

class Mp4ChunkDetector {
    private var activeBoxBytesRemaining: Int = 0
    /**
     * This holds trailing bytes, fewer than 8, of a box header split across chunks. They are
     * prepended to the next chunk.
     */
    private var previousBytes: ByteArray = Util.EMPTY_BYTE_ARRAY

    companion object {
        fun make(): Mp4ChunkDetector {
            return Mp4ChunkDetector()
        }
    }

    fun processData(chunk: ByteArray): ChunkResult {
        var hasSeenMdat = false

        val previousBytes = previousBytes
        // Leftover header bytes come first, so the header is read in one piece.
        val data = if (previousBytes.isNotEmpty()) previousBytes + chunk else chunk
        val dataParser = ParsableByteArray(data)

        // This is cleared up front and only set again when a header is cut off.
        this.previousBytes = Util.EMPTY_BYTE_ARRAY

        // For example, a 20-byte chunk with 10 bytes left in the active box skips 10, reads an
        // 8-byte header, and keeps 2 bytes for later.
        while (dataParser.bytesLeft() > 0) {
            // consume the active box
            if (activeBoxBytesRemaining > 0) {
                // A box longer than the chunk carries its remainder to the next call, so payload
                // bytes are never read as headers.
                val partialLength = minOf(activeBoxBytesRemaining, dataParser.bytesLeft())
                activeBoxBytesRemaining -= partialLength

                // ignore the partial box
                dataParser.skipBytes(partialLength)
            }

            // read a new box
            if (dataParser.bytesLeft() >= 8) {
                // The header is a big-endian 32-bit size that includes the header, followed by a
                // 4-byte type.
                val length = dataParser.readInt()
                val atom = dataParser.readInt()

                // 'mdat' box type
                if (atom == 0x6d646174) {
                    hasSeenMdat = true
                }

                // subtract 8 bytes (2x Int) that we already read
                activeBoxBytesRemaining = length - 8
            } else if (dataParser.bytesLeft() > 0) {
                // we don't have enough data to read the box header, so we have our box data in
                // a local buffer until new data arrives
                this.previousBytes = dataParser.data.sliceArray(dataParser.position..dataParser.limit() - 1)
                // The kept bytes are consumed here so the loop ends.
                dataParser.skipBytes(this.previousBytes.size)
            } else {
                // we don't need previous bytes, since they were consumed by active box
                this.previousBytes = Util.EMPTY_BYTE_ARRAY
            }
        }
        return ChunkResult(
            didStartNewMdat = hasSeenMdat,
        )
    }
}
