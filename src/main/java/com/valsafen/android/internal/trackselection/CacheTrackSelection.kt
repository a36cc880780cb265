/*
 * Adapts among the tracks of a group like the standard adaptive selector, but can route format
 * choice through a cache-aware selector and pin an initial track. When
 * `cacheDelegate.shouldUseCache` holds, a `CacheSelection` is installed in
 * `cacheChunkSelectionState` only for the length of a `super` call, and `canSelectFormat` consults
 * it during that call; it is cleared right after. Until `FirstChunkState.hasLoadedFirstChunk`
 * turns true, off the cache path, `isTrackExcluded` leaves only the track picked by the configured
 * strategy. The factory owns one `FirstChunkState` and hands it to every selection it creates, so
 * all of them see the same flag.
 */
package com.valsafen.android.internal.trackselection

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Clock
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.source.chunk.Chunk
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.AdaptationCheckpoint
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.google.common.collect.ImmutableList
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType

/**
 * The `state` property must be assigned before any override runs; the factory does this in
 * `createAdaptiveTrackSelection`.
 */
internal class CacheTrackSelection(
    private val cache: Cache?,
    private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
    private val abrStrategy: AbrStrategyConfiguration?,
    group: TrackGroup, tracks: IntArray, type: Int, private val bandwidthMeter: BandwidthMeter,
    minDurationForQualityIncreaseMs: Long, maxDurationForQualityDecreaseMs: Long,
    minDurationToRetainAfterDiscardMs: Long, maxWidthToDiscard: Int, maxHeightToDiscard: Int,
    bandwidthFraction: Float, bufferedFractionToLiveEdgeForQualityIncrease: Float,
    adaptationCheckpoints: List<AdaptationCheckpoint>, clock: Clock
) : AdaptiveTrackSelection(
    group, tracks, type, bandwidthMeter, minDurationForQualityIncreaseMs,
    maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, maxWidthToDiscard,
    maxHeightToDiscard, bandwidthFraction, bufferedFractionToLiveEdgeForQualityIncrease,
    adaptationCheckpoints, clock
) {
    /**
     * Built from the same `cache` and key factory; `cache` may be null.
     */
    private val cacheDelegate = CachedChunkSelector(cache, cacheKeyFactory)
    /**
     * Non-null only inside the `super` calls made by `evaluateQueueSize` and
     * `updateSelectedTrack`, so eligibility is cache-aware only during those passes.
     */
    private var cacheChunkSelectionState: CachedChunkSelector.CacheSelection? = null
    /** Tracks whether the first chunk has been loaded. */
    internal lateinit var state: FirstChunkState

    /**
     * With a selection installed, the bitrate arguments are ignored and the decision goes to the
     * selection, using this format's index in the selection.
     */
    public override fun canSelectFormat(format: Format, trackBitrate: Int, effectiveBitrate: Long): Boolean {
        cacheChunkSelectionState?.let {
            return it.canSelectFormat(format, indexOf(format))
        }
        return super.canSelectFormat(format, trackBitrate, effectiveBitrate)
    }

    override fun evaluateQueueSize(playbackPositionUs: Long, queue: List<MediaChunk>): Int {
        if (cacheDelegate.shouldUseCache) {
            // Installed before `super` so the parent's queue-discard logic sees cache-aware
            // eligibility through `canSelectFormat`.
            cacheChunkSelectionState = cacheDelegate.startSelection(queue)
        }

        val queueSize = super.evaluateQueueSize(playbackPositionUs, queue)

        // Cleared so that later calls outside this pass fall back to bitrate-based eligibility.
        cacheChunkSelectionState = null
        return queueSize
    }

    override fun isTrackExcluded(index: Int, nowMs: Long): Boolean {
        if (super.isTrackExcluded(index, nowMs)) {
            return true
        }

        // No further exclusions on the cache path
        if (cacheDelegate.shouldUseCache) {
            return false
        }

        // Until the first chunk has loaded, exclude every track but the one chosen by the initial ABR strategy
        if (abrStrategy != null && !state.hasLoadedFirstChunk) {
            // `tracks` is ordered by decreasing bitrate in the base selection, so `first()` is the
            // highest-bitrate track and `last()` the lowest.
            val chosenFormat = when (abrStrategy.type) {
                AbrStrategyType.PERFORMANCE -> getTrackGroup().getFormat(tracks.last())
                AbrStrategyType.QUALITY -> getTrackGroup().getFormat(tracks.first())

                AbrStrategyType.BANDWIDTH -> {

                    // A bitrate in the strategy metadata takes precedence over the meter's live
                    // estimate.
                    val bandwidth = abrStrategy.metadata?.bitrate?.toLong()
                        ?: bandwidthMeter.bitrateEstimate

                    // Picks the highest track that fits and skips tracks with unknown bitrate. For
                    // bitrates 3000000, 1500000 and 800000 with a bandwidth of 1000000, the pick
                    // is 800000. With a bandwidth of 500000, none fits and the lowest track is
                    // used.
                    val firstSupportedTrackIndex = tracks.firstOrNull { index ->
                        val format = getTrackGroup().getFormat(index)
                        val formatBitrate = format.bitrate
                        formatBitrate != Format.NO_VALUE && formatBitrate <= bandwidth
                    } ?: tracks.last()

                    getTrackGroup().getFormat(firstSupportedTrackIndex)
                }
            }

            // Compares formats, not indices, so every track whose format differs from the chosen
            // one is excluded.
            return getFormat(index) != chosenFormat
        }

        return false
    }

    override fun shouldCancelChunkLoad(
        playbackPositionUs: Long,
        loadingChunk: Chunk,
        queue: List<MediaChunk>
    ): Boolean {
        if (super.shouldCancelChunkLoad(playbackPositionUs, loadingChunk, queue)) {
            return true
        }

        if (loadingChunk !is MediaChunk) {
            return false
        }

        // Reads the shared flag; `state` is `lateinit`, so this throws if the factory has not
        // assigned it.
        if (!state.hasLoadedFirstChunk) {
            // Keep the initial selection until the first chunk has loaded
            return false
        }

        val currentChunkFormat = loadingChunk.trackFormat
        // For a chunk at 2000000 bps, an estimate of 700000 gives 0.35, so cancellation is
        // considered. An estimate of 900000 gives 0.45, so the load continues. A zero or unknown
        // bitrate always continues, which avoids a division by zero.
        val currentChunkBitrate = currentChunkFormat.bitrate
        // Only switch early when the bandwidth estimate drops below 0.4 of the loading chunk's bitrate
        if (currentChunkBitrate == Format.NO_VALUE ||
            currentChunkBitrate == 0 ||
            bandwidthMeter.bitrateEstimate.toFloat().div(currentChunkBitrate) >= 0.4) {
            return false
        }

        // Cancel only if the lowest track with a known bitrate is cheaper than the loading chunk
        var lowestBitrate = Format.NO_VALUE
        // Walks selection indices from the lowest bitrate upward and stops at the first known
        // bitrate; if every bitrate is unknown, the result stays `NO_VALUE`.
        for (i in length - 1 downTo 0) {
            lowestBitrate = getFormat(i).bitrate
            if (lowestBitrate != Format.NO_VALUE) {
                break
            }
        }

        // For example, with a lowest known bitrate of 400000 and a loading chunk of 2000000, the
        // load is cancelled; if the loading chunk is already the lowest, it is not.
        return lowestBitrate != Format.NO_VALUE && lowestBitrate < currentChunkBitrate
    }

    override fun updateSelectedTrack(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        availableDurationUs: Long,
        queue: List<MediaChunk>,
        mediaChunkIterators: Array<out MediaChunkIterator>
    ) {

        // Once media has been buffered, the first chunk counts as loaded
        if (bufferedDurationUs > 0 || queue.size > 1) {
            // The flag is shared across selections from the same factory, so setting it here ends
            // initial pinning for all of them.
            state.hasLoadedFirstChunk = true
        }

        // Bypass the ABR algorithm if the next chunk is already available in the cache
        if (cacheDelegate.shouldUseCache) {

            // This overload also receives the chunk iterators.
            val selection = cacheDelegate.startSelection(queue, mediaChunkIterators)
            cacheChunkSelectionState = selection
            super.updateSelectedTrack(
                playbackPositionUs,
                bufferedDurationUs,
                availableDurationUs,
                queue,
                mediaChunkIterators
            )
            cacheChunkSelectionState = null
            // On a cache hit, the track chosen by `super` under cache-aware eligibility is kept.
            if (selection.didHitCache) {
                return  // Otherwise, query the ABR algorithm
            }

            // Reset the iterators and the selection before the regular ABR pass
            mediaChunkIterators.forEach { it.reset() }
            // The iterators may have been advanced by the cache pass; resetting them gives the
            // second `super` pass a fresh start.
            selection.reset()
        }

        // Runs with no selection installed, so `canSelectFormat` uses the parent's bitrate rule.
        super.updateSelectedTrack(
            playbackPositionUs,
            bufferedDurationUs,
            availableDurationUs,
            queue,
            mediaChunkIterators
        )
    }

    /**
     * Factory for creating [CacheTrackSelection] instances.
     */
    class CacheTrackSelectionFactory(
        private val cache: Cache?,
        private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
        private val minDurationForQualityIncreaseMs: Int = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
        private val maxDurationForQualityDecreaseMs: Int = AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
        private val minDurationToRetainAfterDiscardMs: Int = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
        private val maxWidthToDiscard: Int = AdaptiveTrackSelection.DEFAULT_MAX_WIDTH_TO_DISCARD,
        private val maxHeightToDiscard: Int = AdaptiveTrackSelection.DEFAULT_MAX_HEIGHT_TO_DISCARD,
        private val bandwidthFraction: Float = AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION,
        private val bufferedFractionToLiveEdgeForQualityIncrease: Float = AdaptiveTrackSelection.DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
        private val clock: Clock = Clock.DEFAULT
    ) : AdaptiveTrackSelection.Factory(
        minDurationForQualityIncreaseMs,
        maxDurationForQualityDecreaseMs,
        minDurationToRetainAfterDiscardMs,
        maxWidthToDiscard,
        maxHeightToDiscard,
        bandwidthFraction,
        bufferedFractionToLiveEdgeForQualityIncrease,
        clock
    ) {

        /**
         * Read only when a selection is created; changing it affects only selections created
         * afterwards.
         */
        var abrStrategy: AbrStrategyConfiguration? = null

        /** One flag for every selection made here: the initial strategy picks only the first chunk. */
        private val state = FirstChunkState()

        public override fun createAdaptiveTrackSelection(
            group: TrackGroup, tracks: IntArray, type: Int, bandwidthMeter: BandwidthMeter,
            adaptationCheckpoints: ImmutableList<AdaptationCheckpoint>
        ): AdaptiveTrackSelection {
            // `also` assigns the shared `state` before the selection is returned, so the
            // `lateinit` property is set before the player calls any override.
            return CacheTrackSelection(
                cache,
                cacheKeyFactory,
                abrStrategy,
                group,
                tracks,
                type,
                bandwidthMeter,
                minDurationForQualityIncreaseMs.toLong(),
                maxDurationForQualityDecreaseMs.toLong(),
                minDurationToRetainAfterDiscardMs.toLong(),
                maxWidthToDiscard,
                maxHeightToDiscard,
                bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease,
                adaptationCheckpoints,
                clock
            ).also { it.state = state }
        }
    }

    /**
     * A mutable holder, so that one instance can be shared by reference across every selection the
     * factory creates.
     */
    internal class FirstChunkState {
        var hasLoadedFirstChunk = false
    }
}
