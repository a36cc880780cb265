/*
 * Wraps an HLS chunk extractor so that its output's endTracks() is forwarded only once read()
 * reports that the input is exhausted. init() places a DeferredEndTracksOutput between the
 * extractor and the real output, and read() releases it.
 */
package com.valsafen.android.internal.hls

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput

@OptIn(UnstableApi::class)
class EndSignalingChunkExtractor(
    private val extractor: HlsMediaChunkExtractor
) : HlsMediaChunkExtractor {
    private var extractorOutput: DeferredEndTracksOutput? = null

    override fun init(extractorOutput: ExtractorOutput) {
        this.extractorOutput = DeferredEndTracksOutput(extractorOutput).also {
            extractor.init(it)
        }
    }

    override fun read(extractorInput: ExtractorInput): Boolean {
        return extractor.read(extractorInput).also {
            // A false result means there is nothing more to read; before init() the output is null
            // and no signal is sent.
            if (!it) {
                extractorOutput?.signalEndOfInput()
            }
        }
    }

    override fun recreate(): HlsMediaChunkExtractor {
        // The recreated extractor is wrapped again so it keeps the deferred endTracks() behaviour.
        return extractor.recreate().let { EndSignalingChunkExtractor(it) }
    }

    override fun isPackedAudioExtractor(): Boolean {
        return extractor.isPackedAudioExtractor
    }

    override fun isReusable(): Boolean {
        return extractor.isReusable
    }

    override fun onTruncatedSegmentParsed() {
        extractor.onTruncatedSegmentParsed()
    }
}
