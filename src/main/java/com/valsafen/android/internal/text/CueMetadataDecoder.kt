/*
 * Turns cue samples into Metadata so a metadata output can deliver subtitle cues. The factory
 * accepts only the application/x-media3-cues sample type and builds one decoder per format. Each
 * decode runs the bytes through CueDecoder and pairs the result with that format in a
 * CueMetadataEntry timed at the buffer's time.
 */
package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import androidx.media3.extractor.metadata.SimpleMetadataDecoder
import androidx.media3.extractor.text.CueDecoder
import java.nio.ByteBuffer

class CueMetadataDecoder(val format: Format) : SimpleMetadataDecoder() {

    private val cueDecoder: CueDecoder = CueDecoder()

    override fun decode(
        inputBuffer: MetadataInputBuffer,
        buffer: ByteBuffer
    ): Metadata {
        // Reads the backing array from position up to limit, so the buffer must be array-backed.
        val cue = cueDecoder.decode(inputBuffer.timeUs, buffer.array(), buffer.position(), buffer.limit())
        return Metadata(inputBuffer.timeUs, CueMetadataEntry(cue, format))
    }

    object CueMetadataDecoderFactory : MetadataDecoderFactory {
        override fun createDecoder(format: Format): MetadataDecoder {
            return CueMetadataDecoder(format)
        }

        override fun supportsFormat(format: Format): Boolean {
            return format.sampleMimeType == "application/x-media3-cues"
        }
    }
}
