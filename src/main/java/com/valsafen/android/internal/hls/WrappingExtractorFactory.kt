/*
 * Decorates an HLS extractor factory so that each extractor it creates with isReusable true is
 * wrapped in EndSignalingChunkExtractor. Everything else, including text formats and subtitle
 * settings, passes straight to the delegate factory.
 */
package com.valsafen.android.internal.hls

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
class WrappingExtractorFactory(
    private val factory: HlsExtractorFactory
) : HlsExtractorFactory {

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: MutableList<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        return factory.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId).let {
            // Only reusable extractors get the deferred endTracks() behaviour; a non-reusable
            // extractor is returned as created, so its output receives endTracks() directly.
            if (it.isReusable) {
                EndSignalingChunkExtractor(it)
            } else {
                it
            }
        }
    }

    override fun getOutputTextFormat(sourceFormat: Format): Format {
        return factory.getOutputTextFormat(sourceFormat)
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): WrappingExtractorFactory {
        factory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        // Returning this rather than the delegate's result keeps the wrapping in place for callers
        // that chain these setters.
        return this
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): WrappingExtractorFactory {
        factory.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
        return this
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): WrappingExtractorFactory {
        factory.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }
}
