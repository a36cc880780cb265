/*
 * Adapts a HESP presentation into a media3 MediaPeriod by building track groups up front, capped
 * by an optional maxBitrate setting, and running one HespSampleStream per selected non-embedded
 * track group. Embedded caption, timecode and ID3 groups get no stream of their own; their streams
 * are taken from the parent group's stream, or are EmptySampleStream when the parent is not
 * selected. Loading, buffering, discard and seek calls fan out to the sampleStreams array, which
 * each selectTracks call replaces. reevaluateBuffer also triggers bitrate adaptation on every
 * stream, at most once per ABR_INTERVAL.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.EmptySampleStream
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import com.valsafen.android.api.source.TypedSource
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class HespMediaPeriod(
    private val presentation: Presentation,
    private val typedSource: TypedSource,
    private val loader: Loader,
    private val allocator: Allocator,
    private val dataSourceFactory: DataSource.Factory,
    private val drmSessionManager: DrmSessionManager,
    private val drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    private val clock: ServerClock,
    private val latencyCalculator: LivePointTracker,
    private val transferListener: TransferListener,
) : MediaPeriod, SequenceableLoader.Callback<HespSampleStream> {

    private var callback: MediaPeriod.Callback? = null
    /**
     * Built once from the presentation; it also records which groups are embedded and which group
     * is each one's parent.
     */
    private val tracksModel: PresentationTrackGroups
    /**
     * Primary streams only, replaced wholesale by selectTracks and empty until the first
     * selection.
     */
    private var sampleStreams: Array<HespSampleStream>
    /**
     * Starts at zero, so the first reevaluateBuffer call triggers ABR once uptime exceeds the
     * interval.
     */
    private var lastAbrTime = Duration.ZERO

    init {
        // Only a Double value counts; a missing key or a value of another type, such as a Long or
        // String, leaves bitrates uncapped.
        val maxBitrate = typedSource.hesp?.customConfiguration?.get("maxBitrate") as? Double ?: Double.POSITIVE_INFINITY
        tracksModel = PresentationTrackGroups(presentation, maxBitrate)
        sampleStreams = emptyArray()
    }

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // The non-short-circuit or makes every stream get a chance to load; the result is true if
        // any stream started a load.
        return sampleStreams.fold(false) { acc, stream -> acc or stream.continueLoading(loadingInfo) }
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        sampleStreams.forEach { it.discardBuffer(positionUs, toKeyframe) }
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
        // Seeks snap to the video stream's keyframes; with no video stream the requested position
        // is used as is.
        val videoStream = sampleStreams.firstOrNull { it.primaryTrackType == C.TRACK_TYPE_VIDEO }
        return videoStream?.getAdjustedSeekPositionUs(positionUs, seekParameters) ?: positionUs
    }

    override fun getBufferedPositionUs(): Long {
        // The minimum reports only what every track has buffered, e.g. video at 10 s and audio at
        // 8 s gives 8 s.
        return sampleStreams.takeIf { it.isNotEmpty() }?.minOf { it.bufferedPositionUs } ?: C.TIME_END_OF_SOURCE
    }

    override fun getNextLoadPositionUs(): Long {
        return sampleStreams.takeIf { it.isNotEmpty() }?.minOf { it.nextLoadPositionUs } ?: C.TIME_END_OF_SOURCE
    }

    override fun getTrackGroups(): TrackGroupArray {
        return tracksModel.trackGroups
    }

    override fun isLoading(): Boolean {
        return sampleStreams.any { it.isLoading }
    }

    override fun maybeThrowPrepareError() {
        loader.maybeThrowError()
    }

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        this.callback = callback
        // Track groups already exist from construction, so preparation completes synchronously.
        callback.onPrepared(this)
    }

    override fun reevaluateBuffer(positionUs: Long) {
        sampleStreams.forEach { it.reevaluateBuffer(positionUs) }
        // Elapsed realtime keeps counting through wall-clock changes, so the interval check is not
        // skewed by them.
        val now = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
        // Strictly greater: with the last trigger at 10 s, a call at 12.5 s fires and one at
        // exactly 12 s does not.
        if (now - lastAbrTime > HespConstants.ABR_INTERVAL) {
            lastAbrTime = now
            sampleStreams.forEach { it.triggerAbr() }
        }
    }

    fun release() {
        sampleStreams.forEach { it.release() }
        // Clearing the callback makes later load requests from streams no-ops.
        callback = null
    }

    override fun readDiscontinuity(): Long = C.TIME_UNSET

    override fun seekToUs(positionUs: Long): Long {
        // Each stream seeks on its own; the requested position is returned unchanged.
        sampleStreams.forEach { it.seekToUs(positionUs) }
        return positionUs
    }

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long
    ): Long {
        val newSampleStreams = mutableListOf<HespSampleStream>()

        // 1. First, release the selected streams that are not selected anymore.
        repeat(selections.size) { i ->
            if (selections[i] == null && streams[i] != null) {
                (streams[i] as? HespSampleStream)?.release()
                // Nulling the slot lets steps 4 and 5 refill it if a selection appears there.
                streams[i] = null
            }
        }
        // 2. Check if we need to disable embedded streams for any selected streams of their parent group is not selected anymore.
        repeat(selections.size) { i ->
            val parent = selections[i]?.let { tracksModel.getParentOfEmbeddedTrackGroup(it.trackGroup) }
            if (parent != null) {
                if (selections.none { it != null && it.trackGroup == parent }) {
                    // The embedded stream is only nulled here, not released.
                    streams[i] = null
                }
            }
        }
        // 3. Second, refresh streams that are already correctly selected.
        repeat(selections.size) { i ->
            val stream = streams[i]
            val selection = selections[i]
            // Slots holding other SampleStream types, such as EmptySampleStream, stay in streams
            // but are excluded from the fan-out list.
            if (selection != null && stream != null && stream is HespSampleStream) {
                stream.updateTrackSelection(selection)
                newSampleStreams.add(stream)
            }
        }

        // 4. Third, create sample streams for selections that do not yet have one.
        repeat(selections.size) { i ->
            if (selections[i] != null && streams[i] == null && !tracksModel.isEmbeddedTrackGroup(selections[i]!!.trackGroup)) {
                // The new stream starts at positionUs and is given the embedded groups of its
                // track group so it can serve them later.
                val stream = HespSampleStream(
                    primaryTrackType = selections[i]!!.trackGroup.type, positionUs, this, selections[i]!!, latencyCalculator, clock, dataSourceFactory, transferListener,
                    loadErrorHandlingPolicy, mediaSourceEventDispatcher, allocator, drmSessionManager, drmEventDispatcher,
                    embeddedCaptions = tracksModel.getEmbeddedCaptions(selections[i]!!.trackGroup),
                    embeddedTimecodes = tracksModel.getEmbeddedTimecodes(selections[i]!!.trackGroup),
                    embeddedId3 = tracksModel.getEmbeddedId3(selections[i]!!.trackGroup),
                    tracksModel
                )
                newSampleStreams.add(stream)
                streams[i] = stream
                // Tells the player that the stream in slot i is new and must be read from scratch.
                streamResetFlags[i] = true
            }
        }
        // 5. Finally, create sample streams for embedded tracks.
        repeat(selections.size) { i ->
            if (selections[i] != null && streams[i] == null && tracksModel.isEmbeddedTrackGroup(selections[i]!!.trackGroup)) {
                val parent = tracksModel.getParentOfEmbeddedTrackGroup(selections[i]!!.trackGroup)
                // Index of the selection holding the parent group, or -1 when the parent is not
                // selected.
                val parentIdx = IntRange(0, selections.size - 1).firstOrNull { selections[it] != null && selections[it]!!.trackGroup == parent } ?: -1
                // Without a parent stream, or when it has no match for this group, the slot gets a
                // stream that yields no samples.
                val stream = (if (parentIdx >= 0) (streams[parentIdx] as HespSampleStream) else null)?.getEmbeddedSampleStream(selections[i]!!.trackGroup)
                    ?: EmptySampleStream() // does not match any selection anymore
                streams[i] = stream
                streamResetFlags[i] = true
            }
        }
        // Embedded and empty streams are absent here, so only primary streams receive the fan-out
        // calls above.
        val streamArray: Array<HespSampleStream> = newSampleStreams.toTypedArray()
        sampleStreams = streamArray
        return positionUs
    }

    override fun onContinueLoadingRequested(source: HespSampleStream) {
        // Forwards to the player, which decides when continueLoading is called next.
        callback?.onContinueLoadingRequested(this)
    }
}
