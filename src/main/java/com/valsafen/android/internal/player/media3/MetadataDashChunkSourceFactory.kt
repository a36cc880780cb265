/*
 * Supplies DASH chunk sources whose data loads carry DataSpecMetadata naming the track type and
 * the media data type. It builds a standard DefaultDashChunkSource.Factory around one shared
 * MetadataDataSourceFactory and forwards every call to it. Before each chunk source is created,
 * the shared factory's fields are set, so the data source made for that chunk source is tagged
 * with the matching track type.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor
import androidx.media3.exoplayer.source.chunk.ChunkExtractor
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.extractor.text.SubtitleParser

class MetadataDashChunkSourceFactory(dataSourceFactory: DataSource.Factory) :
    DashChunkSource.Factory {
    private val extractorFactory: ChunkExtractor.Factory
    private val metadataDataSourceFactory: MetadataDataSource.MetadataDataSourceFactory
    private val chunkSourceFactory: DashChunkSource.Factory

    init {
        extractorFactory = BundledChunkExtractor.Factory()
        // Kept as a field, not only passed to the delegate, so createDashChunkSource can change
        // its dataType and trackType later.
        metadataDataSourceFactory = MetadataDataSource.MetadataDataSourceFactory(dataSourceFactory)
        // The last argument is the maximum number of segments per load, here one.
        chunkSourceFactory = DefaultDashChunkSource.Factory(
            extractorFactory,
            metadataDataSourceFactory, 1
        )
    }

    override fun createDashChunkSource(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: DashManifest,
        baseUrlExclusionList: BaseUrlExclusionList,
        periodIndex: Int,
        adaptationSetIndices: IntArray,
        trackSelection: ExoTrackSelection,
        trackType: Int,
        elapsedRealtimeOffsetMs: Long,
        enableEventMessageTrack: Boolean,
        closedCaptionFormats: MutableList<Format>,
        playerEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
        transferListener: TransferListener?,
        playerId: PlayerId,
        cmcdConfiguration: CmcdConfiguration?
    ): DashChunkSource {
        // Assigned before delegating because the metadata factory reads these fields only when it
        // creates a data source, which the delegate does while building the chunk source; e.g. a
        // video source (trackType 2) and then an audio source (1) each get their own value.
        metadataDataSourceFactory.dataType = C.DATA_TYPE_MEDIA
        metadataDataSourceFactory.trackType = trackType
        return chunkSourceFactory.createDashChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            baseUrlExclusionList,
            periodIndex,
            adaptationSetIndices,
            trackSelection,
            trackType,
            elapsedRealtimeOffsetMs,
            enableEventMessageTrack,
            closedCaptionFormats,
            playerEmsgHandler,
            transferListener,
            playerId,
            cmcdConfiguration
        )
    }

    override fun experimentalParseSubtitlesDuringExtraction(
        parseSubtitlesDuringExtraction: Boolean
    ): DashChunkSource.Factory {
        // Settings are forwarded to the delegate, but the wrapper itself is returned so chained
        // calls keep going through the metadata-tagging factory.
        chunkSourceFactory.experimentalParseSubtitlesDuringExtraction(
            parseSubtitlesDuringExtraction
        )
        return this
    }

    /**
     * Same pattern: forward, then return this rather than the delegate.
     */
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(
        codecsToParseWithinGopSampleDependencies: Int
    ): DashChunkSource.Factory {
        chunkSourceFactory.experimentalSetCodecsToParseWithinGopSampleDependencies(
            codecsToParseWithinGopSampleDependencies
        )
        return this
    }

    /**
     * Text output format is decided entirely by the delegate.
     */
    override fun getOutputTextFormat(sourceFormat: Format): Format {
        return chunkSourceFactory.getOutputTextFormat(sourceFormat)
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): DashChunkSource.Factory {
        chunkSourceFactory.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }
}
