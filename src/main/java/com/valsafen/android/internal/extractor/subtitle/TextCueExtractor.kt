/*
 * Gives a side-loaded text track its one track and format but no samples. init declares track 0
 * with the format rewritten to the Media3 cues MIME type, keeping the original sample MIME type in
 * codecs. It then ends the track list and reports an unseekable stream of unknown duration. After
 * that, read only skips the input in chunks until it ends, so seek has nothing to reposition.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * The last extractor of a side-loaded text track whose format no parser reads: it accepts any
 * input, so the track still exists with its format, and reads the file through without cues.
 */
@OptIn(UnstableApi::class)
internal class TextCueExtractor(private val format: Format) : Extractor {

    private var trackOutput: TrackOutput? = null

    override fun sniff(input: ExtractorInput): Boolean = true

    override fun init(output: ExtractorOutput) {
        trackOutput = output.track(0, C.TRACK_TYPE_TEXT).also {
            it.format(
                format.buildUpon()
                    .setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
                    .setCodecs(format.sampleMimeType)
                    .build()
            )
        }
        output.endTracks()
        output.seekMap(SeekMap.Unseekable(C.TIME_UNSET))
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        val skipped = input.skip(SKIP_LENGTH)
        // skip returns the number of bytes skipped, possibly fewer than 4096, or
        // C.RESULT_END_OF_INPUT; only the latter stops reading.
        return if (skipped == C.RESULT_END_OF_INPUT) Extractor.RESULT_END_OF_INPUT else Extractor.RESULT_CONTINUE
    }

    override fun seek(position: Long, timeUs: Long) {}

    override fun release() {
        trackOutput = null
    }

    private companion object {
        const val SKIP_LENGTH = 4096
    }
}
