/*
 * Wraps another HlsExtractorFactory and passes every call through to it, changing only the Format
 * given to createExtractor. When the format's metadata holds an HlsTrackMetadataEntry that has a
 * group ID but no variant infos, that entry is swapped for a copy with a single variant info made
 * of zeros and nulls. Any other format passes through unchanged. The configuration setters forward
 * to the wrapped factory and return this wrapper.
 */
package com.valsafen.android.internal.hls

import android.net.Uri

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.HlsTrackMetadataEntry
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.text.SubtitleParser

import com.valsafen.android.internal.player.media3.entries

internal class TrackMetadataExtractorFactory(private val factory: HlsExtractorFactory) : HlsExtractorFactory {
    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        val metadata = format.metadata
        val metadataEntry =
            metadata?.let { HlsTrackMetadataFinder.findHlsTrackMetadataEntry(it) }
        // The format is left as is when there is no metadata, no track entry is found, the entry
        // has no group ID, or it already lists variants.
        val modifiedFormat: Format = if (metadata == null || metadataEntry == null || metadataEntry.groupId == null || metadataEntry.variantInfos.isNotEmpty()) {
            format
        } else {
            val formatBuilder = format.buildUpon()
            // A variant with zero bitrates and null identifiers, which makes the variant list
            // non-empty.
            val newVariantInfo = HlsTrackMetadataEntry.VariantInfo(
                0, 0, null, null, null, null,
            )

            val newMetadataEntry = HlsTrackMetadataEntry(
                metadataEntry.groupId,
                metadataEntry.name,
                listOf(newVariantInfo),
            )

            // Replacing the entry at its own index keeps the other entries and their order.
            val metadataEntries = metadata.entries.toMutableList()
            // an entry with a group-id but no variants is replaced by one with a single placeholder variant.
            val entryIndex = metadataEntries.indexOf(metadataEntry)
            metadataEntries[entryIndex] = newMetadataEntry

            // The original presentation time is kept, and only the entry list changes.
            val newMetadata = Metadata(metadata.presentationTimeUs, metadataEntries)
            formatBuilder.setMetadata(newMetadata)

            formatBuilder.build()
        }

        return factory.createExtractor(
            uri,
            modifiedFormat,
            muxedCaptionFormats,
            timestampAdjuster,
            responseHeaders,
            sniffingExtractorInput,
            playerId,
        )
    }

    override fun getOutputTextFormat(sourceFormat: Format): Format = factory.getOutputTextFormat(sourceFormat)

    /**
     * apply returns this wrapper rather than the inner factory, so chained calls keep going
     * through the wrapper.
     */
    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean) = apply {
        factory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int) = apply {
        factory.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory) = apply {
        factory.setSubtitleParserFactory(subtitleParserFactory)
    }
}
