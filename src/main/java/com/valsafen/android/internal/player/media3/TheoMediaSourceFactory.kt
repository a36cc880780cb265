/*
 * Builds the Media3 MediaSource for a MediaItem whose metadata extras carry a SourcePayload. The
 * item's MIME type picks one of four lazily built format factories (HLS, DASH, HESP or
 * progressive). These share the data source factory, the subtitle parser factory and the CMCD
 * configuration factory. Each side-loaded text track in the payload becomes its own progressive
 * source with subtitle-only extractors, and all of them are merged with the video source at index
 * 0. The DRM provider and error policy must be set before createMediaSource, because they are only
 * applied when a source is created.
 */
package com.valsafen.android.internal.player.media3

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.enableLazyLoadingWithSingleTrackInternal
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.dash.CaptionAwareDashManifestParser
import com.valsafen.android.internal.extractor.subtitle.SubtitleSniffingExtractor
import com.valsafen.android.internal.extractor.subtitle.TextCueExtractor
import com.valsafen.android.internal.hesp.HespMediaSource
import com.valsafen.android.internal.hls.TrackMetadataExtractorFactory
import com.valsafen.android.internal.source.FallbackMediaSource
import com.valsafen.android.internal.source.PrimaryMergingMediaSource
import com.valsafen.android.internal.track.TextTrackMetadata
import java.util.UUID

@OptIn(UnstableApi::class)
internal class TheoMediaSourceFactory(
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource.Factory {

    /**
     * Both stay null until their setters run. While null, the chosen format factory keeps its own
     * default and text-track sources get no wrapped error policy.
     */
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null
    private val extractorsFactory = DefaultExtractorsFactory()
    private val subtitleParserFactory = DefaultSubtitleParserFactory()
    /**
     * Each format factory is built on first use, so playing only DASH never builds the HLS, HESP
     * or progressive factory.
     */
    private val hlsMediaSourceFactory by lazy { createHlsMediaSourceFactory() }
    private val dashMediaSourceFactory by lazy { createDashMediaSourceFactory() }
    private val hespMediaSourceFactory by lazy { createHespMediaSourceFactory() }
    private val progressiveMediaSourceFactory by lazy { createProgressiveMediaSourceFactory() }
    /**
     * The format factories call this once per media item; a null result from
     * createCmcdConfiguration turns CMCD off for that item.
     */
    private val cmcdConfigurationFactory = CmcdConfiguration.Factory { createCmcdConfiguration(it) }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // The extras must hold a SourcePayload. Missing extras, local configuration or MIME type
        // fail with IllegalStateException before any source is built.
        val payload = checkNotNull(mediaItem.mediaMetadata.extras).let { SourcePayload.fromBundle(it) }
        // Any MIME type other than M3U8, MPD or the HESP type goes to the progressive factory.
        val factory: MediaSource.Factory = when (checkNotNull(checkNotNull(mediaItem.localConfiguration).mimeType)) {
            MimeTypes.APPLICATION_M3U8 -> hlsMediaSourceFactory
            MimeTypes.APPLICATION_MPD -> dashMediaSourceFactory
            SourceType.HESP.mimeType -> hespMediaSourceFactory
            else -> progressiveMediaSourceFactory
        }
        // The chosen factory is shared across calls, so the stored DRM provider and error policy
        // are reapplied to it each time before the source is created.
        drmSessionManagerProvider?.let { factory.setDrmSessionManagerProvider(it) }
        loadErrorHandlingPolicy?.let { factory.setLoadErrorHandlingPolicy(it) }

        val videoSource = factory.createMediaSource(mediaItem)

        val textTracks = payload.textTracks
        return if (textTracks.isNotEmpty()) {
            // Slot 0 holds the video source and slot i+1 holds the i-th text track. With two text
            // tracks the array has length 3 and the tracks get source indices 1 and 2, which
            // TrackFormatLoadErrorPolicy writes into format ids.
            val sources = arrayOfNulls<MediaSource>(textTracks.size + 1)
            sources[0] = videoSource

            textTracks.forEachIndexed { index, textTrack ->
                val sourceIndex = index + 1
                val uri = Uri.parse(textTrack.src)
                // Describes the side-loaded track in its original text format. An unrecognised
                // format falls back to TEXT_UNKNOWN, and a kind string matching no TextTrackKind
                // puts a null kind into the metadata.
                val format = Format.Builder()
                    .setLanguage(textTrack.srclang)
                    .setSelectionFlags(if (textTrack.isDefault) C.SELECTION_FLAG_DEFAULT else 0)
                    .setLabel(textTrack.label)
                    .setSampleMimeType(textTrack.format.asExoMimeType ?: MimeTypes.TEXT_UNKNOWN)
                    .setMetadata(
                        Metadata(TextTrackMetadata(uri, TextTrackKind.entries.firstOrNull { it.type == textTrack.kind }))
                    )
                    .build()

                // The media source's format carries the Media3 cues MIME type, with the
                // original text MIME type kept as its codecs.
                val isSubtitle = subtitleParserFactory.supportsFormat(format)
                val formatBuilder = format.buildUpon()
                    .setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
                    .setCodecs(textTrack.format.asExoMimeType)
                // The cue replacement behavior is only requested from the parser factory when it
                // can parse this format; otherwise the value copied from format stays.
                if (isSubtitle) {
                    formatBuilder.setCueReplacementBehavior(
                        subtitleParserFactory.getCueReplacementBehavior(format)
                    )
                }
                val mediaSourceFormat = formatBuilder.build()

                // A fresh progressive factory per track, separate from the shared one, whose
                // extractors factory only produces subtitle extractors for this track's original
                // format.
                val factory = ProgressiveMediaSource.Factory(
                    dataSourceFactory,
                    SubtitleExtractorsFactory(subtitleParserFactory, format)
                )
                if (isSubtitle) {
                    // Only parser-supported subtitles get lazy loading, with mediaSourceFormat
                    // registered as the single track under id 0.
                    factory.enableLazyLoadingWithSingleTrackInternal(0, mediaSourceFormat)
                }
                // The player's policy is wrapped so errors from this track reach it as text-type
                // loads with a source-indexed format id.
                loadErrorHandlingPolicy?.let {
                    factory.setLoadErrorHandlingPolicy(
                        TrackFormatLoadErrorPolicy(it, sourceIndex, mediaSourceFormat)
                    )
                }
                val mediaSource = factory.createMediaSource(MediaItem.fromUri(uri))
                sources[sourceIndex] = FallbackMediaSource(mediaSource, mediaSourceFormat)
            }

            // requireNoNulls cannot fail here, because slot 0 is set above and the loop fills
            // every slot from 1 to textTracks.size.
            PrimaryMergingMediaSource(sources.requireNoNulls())
        } else {
            // With no text tracks, the format-specific source is returned without merging.
            videoSource
        }
    }

    override fun getSupportedTypes(): IntArray {
        return intArrayOf(C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_OTHER)
    }

    /**
     * Only stored here; it takes effect on later createMediaSource calls.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): TheoMediaSourceFactory {
        this.drmSessionManagerProvider = drmSessionManagerProvider
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): TheoMediaSourceFactory {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
        return this
    }

    /**
     * Built per text track around the track's original format, not the cues format, and used by
     * that track's progressive factory.
     */
    private class SubtitleExtractorsFactory(
        private val subtitleParserFactory: SubtitleParser.Factory,
        private val format: Format,
    ) : ExtractorsFactory {
        override fun createExtractors(): Array<Extractor> {
            // A format the parser factory supports yields exactly one SubtitleExtractor, bound to
            // a parser created for that format.
            return if (subtitleParserFactory.supportsFormat(format)) {
                arrayOf(SubtitleExtractor(subtitleParserFactory.create(format), format))
            } else {
                // Falls back to the sniffing and text cue extractors when the format is
                // not supported by the SubtitleParser.Factory.
                arrayOf(
                    SubtitleSniffingExtractor(format, subtitleParserFactory),
                    TextCueExtractor(format)
                )
            }
        }
    }

    /**
     * Delegates every call to the player's policy, but rewrites the load error info in the two
     * calls that take one. This lets the delegate tell which merged source and track the failing
     * load belongs to.
     */
    private class TrackFormatLoadErrorPolicy(
        private val policy: LoadErrorHandlingPolicy,
        private val sourceIndex: Int,
        private val trackFormat: Format,
    ) : LoadErrorHandlingPolicy {

        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            return policy.getFallbackSelectionFor(fallbackOptions, loadErrorInfo.withSourceIndexedFormat())
        }

        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return policy.getMinimumLoadableRetryCount(dataType)
        }

        override fun onLoadTaskConcluded(loadTaskId: Long) {
            return policy.onLoadTaskConcluded(loadTaskId)
        }

        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            return policy.getRetryDelayMsFor(loadErrorInfo.withSourceIndexedFormat())
        }

        /**
         * Rebuilds MediaLoadData, changing only the track format and type. The format comes from
         * the load data or, if that is absent, from the track. Its id gets the source index as a
         * prefix: source 2 with id "en" becomes "2:en", and a null id gives "2:". An unknown track
         * type is reported as TEXT.
         */
        private fun LoadErrorHandlingPolicy.LoadErrorInfo.withSourceIndexedFormat(): LoadErrorHandlingPolicy.LoadErrorInfo {
            val original = mediaLoadData
            val trackFormat = original.trackFormat ?: trackFormat
            val dataType = original.dataType
            val trackType = if (original.trackType == C.TRACK_TYPE_UNKNOWN) C.TRACK_TYPE_TEXT else original.trackType
            val session = trackFormat.buildUpon().setId("$sourceIndex:" + (trackFormat.id ?: "")).build()
            val trackSelectionReason = original.trackSelectionReason
            val trackSelectionData = original.trackSelectionData
            val mediaStartTimeMs = original.mediaStartTimeMs
            val mediaEndTimeMs = original.mediaEndTimeMs
            val mediaLoadData =
                MediaLoadData(dataType, trackType, session, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs)
            // Load event info, exception and error count are passed through unchanged.
            return LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, mediaLoadData, exception, errorCount)
        }

    }

    /**
     * Overrides nothing, so every request uses the interface's default request config.
     */
    private class CmcdRequestConfig : CmcdConfiguration.RequestConfig

    companion object {

        private fun TheoMediaSourceFactory.createHlsMediaSourceFactory(): HlsMediaSource.Factory {
            // Manifest and segment data go through MetadataHlsDataSourceFactory, and segments are
            // extracted through TrackMetadataExtractorFactory around the default factory.
            // Chunkless preparation is off, so preparation loads media segments to learn track
            // formats.
            return HlsMediaSource.Factory(MetadataHlsDataSourceFactory(dataSourceFactory)).apply {
                setExtractorFactory(TrackMetadataExtractorFactory(DefaultHlsExtractorFactory()))
                setSubtitleParserFactory(subtitleParserFactory)
                setCmcdConfigurationFactory(cmcdConfigurationFactory)
                experimentalParseSubtitlesDuringExtraction(true)
                setAllowChunklessPreparation(false)
            }
        }

        private fun TheoMediaSourceFactory.createDashMediaSourceFactory(): DashMediaSource.Factory {
            val dashChunkSourceFactory = MetadataDashChunkSourceFactory(dataSourceFactory)
            // Manifest loads use their own MetadataDataSourceFactory marked with the manifest data
            // type, while segments go through the chunk source factory.
            val manifestDataSourceFactory = MetadataDataSource.MetadataDataSourceFactory(dataSourceFactory)
                .apply { dataType = C.DATA_TYPE_MANIFEST }
            return DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory).apply {
                setSubtitleParserFactory(subtitleParserFactory)
                setCmcdConfigurationFactory(cmcdConfigurationFactory)
                experimentalParseSubtitlesDuringExtraction(true)
                setManifestParser(CaptionAwareDashManifestParser())
            }
        }

        private fun TheoMediaSourceFactory.createHespMediaSourceFactory(): HespMediaSource.HespMediaSourceFactory {
            return HespMediaSource.HespMediaSourceFactory(dataSourceFactory).apply {
                setSubtitleParserFactory(subtitleParserFactory)
                setCmcdConfigurationFactory(cmcdConfigurationFactory)
                experimentalParseSubtitlesDuringExtraction(true)
            }
        }

        private fun TheoMediaSourceFactory.createProgressiveMediaSourceFactory(): ProgressiveMediaSource.Factory {
            return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).apply {
                setSubtitleParserFactory(subtitleParserFactory)
                setCmcdConfigurationFactory(cmcdConfigurationFactory)
                experimentalParseSubtitlesDuringExtraction(true)
            }
        }

        /**
         * Re-reads the SourcePayload for each media item. DISABLED returns null, so no CMCD data
         * is sent; the other two modes map to header or query-parameter transport.
         */
        private fun createCmcdConfiguration(mediaItem: MediaItem): CmcdConfiguration? {
            val payload = checkNotNull(mediaItem.mediaMetadata.extras).let { SourcePayload.fromBundle(it) }
            val mode = when (payload.typedSource.cmcdTransmissionMode) {
                CMCDTransmissionMode.DISABLED -> return null
                CMCDTransmissionMode.HTTP_HEADER -> CmcdConfiguration.MODE_REQUEST_HEADER
                CMCDTransmissionMode.QUERY_ARGUMENT -> CmcdConfiguration.MODE_QUERY_PARAMETER
            }

            // A new random session id is generated on every call, and the item's mediaId serves as
            // the content id.
            val sessionId = UUID.randomUUID().toString()
            return CmcdConfiguration(sessionId, mediaItem.mediaId, CmcdRequestConfig(), mode)
        }
    }
}
