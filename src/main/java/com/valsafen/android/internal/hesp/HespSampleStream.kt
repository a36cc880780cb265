/*
 * Loads one live track segment by segment through a Media3 Loader and feeds each response to a
 * fragmented-MP4 extractor, whose samples fill the queues the player reads. Primary-track samples
 * go to a DRM-capable queue. Extractor text tracks and emsg-derived timecode and ID3 samples go to
 * separate queues, served through getEmbeddedSampleStream. continueLoading first requests an
 * initialization segment, then continuation segments numbered from an index seeded by emsg init
 * data. Seeks and quality switches cancel any running load and clear that state, so loading
 * restarts with an initialization request; every cancelled load also rebuilds the extractor.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ForwardingTrackOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import com.valsafen.android.internal.player.media3.formats
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Acts both as the SampleStream for the primary track and as the SequenceableLoader that fills it,
 * and is its own Loader callback, so every load outcome is handled in the onLoad* methods below.
 */
class HespSampleStream(
    val primaryTrackType: Int,
    initialPositionUs: Long,
    private val callback: SequenceableLoader.Callback<HespSampleStream>,
    private var trackSelection: ExoTrackSelection,
    private val latencyCalculator: LivePointTracker,
    private val clock: ServerClock,
    private val dataSourceFactory: DataSource.Factory,
    private val transferListener: TransferListener,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    allocator: Allocator,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    private val embeddedCaptions: TrackGroup?,
    private val embeddedTimecodes: TrackGroup?,
    private val embeddedId3: TrackGroup?,
    private val tracksModel: PresentationTrackGroups,
) : SampleStream,
    SequenceableLoader,
    TimestampsHandler,
    Loader.Callback<ExtractorLoadTask>,
    Loader.ReleaseCallback {

    /**
     * Runs one task at a time; continueLoading checks isLoading before starting another.
     */
    private val loader: Loader = Loader("HespSampleStream")
    /**
     * Only the primary queue gets the DRM session manager; the caption, timecode and ID3 queues
     * are created without DRM.
     */
    private val primarySampleQueue: SampleQueue =
        SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    private val embeddedCaptionsSampleQueue: SampleQueue = SampleQueue.createWithoutDrm(allocator)
    private val embeddedTimecodesSampleQueue: SampleQueue = SampleQueue.createWithoutDrm(allocator)
    /**
     * Null when no ID3 group is given; every later use goes through a safe call except
     * getEmbeddedSampleStream, which only reaches it when the group matched.
     */
    private var embeddedId3SampleQueue: SampleQueue? = if (embeddedId3 != null) {
        SampleQueue.createWithoutDrm(allocator)
    } else {
        null
    }

    /**
     * Compared in updateTrackSelection to detect a quality switch, and looked up in tracksModel to
     * build request URLs.
     */
    private var format = trackSelection.trackGroup.getFormat(trackSelection.selectedIndexInTrackGroup)
    /**
     * Set from each read buffer and on seek; triggerAbr subtracts it from the buffered position.
     */
    private var currentPositionUs = 0L
    /**
     * Starts at the initial position, follows the timestamp of each primary sample written (see
     * PositionTrackingTrackOutput) and is reset on seek; it chooses the initialization URL.
     */
    private var nextLoadPosition = initialPositionUs
    // Seek target kept until the cancelled load has stopped, C.TIME_UNSET otherwise.
    private var pendingResetPositionUs = C.TIME_UNSET

    /**
     * Receives this object as TimestampsHandler and writes emsg data into the timecode and ID3
     * queues; its emsgInitData seeds hspcIndex. It outlives extractor re-creation.
     */
    private val emsgOutput: EmsgTrackOutput = EmsgTrackOutput(this, embeddedTimecodesSampleQueue, embeddedId3SampleQueue)
    /**
     * Built with subtitle parsing unsupported, flags 0 and the caption formats of
     * embeddedCaptions, or an empty list when there are none; replaced after every cancelled load.
     */
    private var extractor: FragmentedMp4Extractor = FragmentedMp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 0, null, null, embeddedCaptions?.formats ?: listOf(), emsgOutput)

    private val extractorOutput: ExtractorOutput = object : ExtractorOutput {
        // A new wrapper is created for each non-text track, so primary samples update
        // nextLoadPosition while caption samples do not.
        override fun track(id: Int, type: Int): TrackOutput = when (type) {
            C.TRACK_TYPE_TEXT -> embeddedCaptionsSampleQueue
            else -> PositionTrackingTrackOutput(primarySampleQueue)
        }

        // Track and seek-map notifications are ignored; seeking works by requesting a new
        // initialization segment for the target position.
        override fun endTracks() {}

        override fun seekMap(seekMap: SeekMap) {}
    }

    /**
     * The timecode and ID3 queues get their format once, from the first format of each group;
     * nothing else here sets them. The extractor must be initialised before any load uses it.
     */
    init {
        embeddedTimecodes?.let { embeddedTimecodesSampleQueue.format(it.getFormat(0)) }
        embeddedId3?.let { embeddedId3SampleQueue?.format(it.getFormat(0)) }
        extractor.init(extractorOutput)
    }

    /**
     * Number and byte offset of the next continuation segment; null until derived from emsg init
     * data after an initialization load.
     */
    private var hspcIndex: HspcIndex? = null
    /**
     * Whether the initialization request for the current format and position has been issued.
     */
    private var hasInitializer = false

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // Returning false tells the caller no load was started; after a fatal error loading stays
        // stopped.
        if (loader.isLoading || loader.hasFatalError()) {
            return false
        }

        // Without a quality for the format no URL can be built, so loading stalls until a later
        // call succeeds.
        val quality = tracksModel.formatToQuality(format)
        if (quality == null) {
            Logger2.w(THEO_HESP_LOG_TAG) { "continueLoading: no quality found for format ${format.id}, loading stalled" }
            return false
        }

        val task: ExtractorLoadTask = when {
            // Flagged as soon as the task is built, not when it completes, so the next call takes
            // the continuation branch; a failed initialization load is retried by the Loader
            // itself.
            !hasInitializer -> {
                val uri = quality.initializationUrl(nextLoadPositionUs.toDuration(DurationUnit.MICROSECONDS))
                val dataSpec = DataSpec.Builder()
                    .setUri(uri)
                    .setCustomData(
                        DataSpecMetadata(
                            dataType = 2,
                            trackType = primaryTrackType,
                        )
                    )
                    .build()

                hasInitializer = true
                ExtractorLoadTask(
                    dataSourceFactory = dataSourceFactory,
                    dataSpec = dataSpec,
                    extractor = extractor,
                    transferListener = transferListener,
                    trackFormat = format,
                    trackSelection = trackSelection,
                    dataType = C.DATA_TYPE_MEDIA_INITIALIZATION,
                )
            }

            else -> {
                // Prefers the stored index, else builds one from the emsg init data the extractor
                // found in the initialization segment; with neither, loading stalls.
                val index = hspcIndex
                    ?: emsgOutput.emsgInitData?.let { HspcIndex.from(it) }
                    ?: run {
                        Logger2.w(THEO_HESP_LOG_TAG) { "continueLoading: no hspcIndex and no emsgInitData, loading stalled for format ${format.id}" }
                        return false
                    }

                val uri = quality.continuationUrl(index.number)

                val dataSpec = DataSpec.Builder()
                    .setUri(uri)
                    .setPosition(index.offset ?: 0L)
                    .setCustomData(
                        DataSpecMetadata(
                            dataType = 1,
                            trackType = primaryTrackType,
                            useForBandwidthMeasurement = true,
                        )
                    )
                    .build()

                // Example: init data giving number 42, offset 1000 requests segment 42 from byte
                // 1000, then stores (43, 0) so the next request reads segment 43 from its start.
                hspcIndex = HspcIndex(index.number + 1L, 0)

                ExtractorLoadTask(
                    dataSourceFactory = dataSourceFactory,
                    dataSpec = dataSpec,
                    extractor = extractor,
                    transferListener = transferListener,
                    trackFormat = format,
                    trackSelection = trackSelection,
                    dataType = C.DATA_TYPE_MEDIA
                )
            }
        }

        // 6 is the Loader's default minimum retry count; onLoadError separately gives up once
        // errorCount exceeds 6.
        loader.startLoading(task, this, 6)

        return true
    }

    /**
     * Applies the same cut to every queue; the third argument stops each discard at its read
     * position.
     */
    fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        primarySampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedId3SampleQueue?.discardTo(positionUs, toKeyframe, true)
    }

    override fun getBufferedPositionUs(): Long =
        primarySampleQueue.largestQueuedTimestampUs.let { if (it == Long.MIN_VALUE) nextLoadPosition else it }

    fun getEmbeddedSampleStream(trackGroup: TrackGroup): SampleStream {
        // Matches by equality and returns a new stream each call; a null group never matches a
        // non-null argument, so the ID3 assertion holds. Any other group throws.
        return when (trackGroup) {
            embeddedCaptions -> SampleQueueStream(embeddedCaptionsSampleQueue)
            embeddedTimecodes -> SampleQueueStream(embeddedTimecodesSampleQueue)
            embeddedId3 -> SampleQueueStream(embeddedId3SampleQueue!!)
            else -> throw Exception("Unreachable")
        }
    }

    override fun getNextLoadPositionUs(): Long = nextLoadPosition

    override fun handleTimestamps(dts: Duration, ingest: Duration, engineLatency: Duration) {
        // Ingest time is moved onto the local clock by the server offset, then paired with the
        // sample's dts as a live-point reference.
        val localTime = clock.serverOffset + ingest
        // Received from a video or an audio track, depending on the track of the stream.
        if (trackSelection.trackGroup.type == C.TRACK_TYPE_VIDEO) {
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(localTime, dts)
        } else {
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(localTime, dts)
        }
    }

    override fun isLoading(): Boolean = loader.isLoading

    override fun isReady(): Boolean {
        // Passes loadingFinished=false, so readiness depends only on queued samples.
        return primarySampleQueue.isReady(false)
    }

    @Throws(IOException::class)
    override fun maybeThrowError() {
        // Loader errors are raised before queue (DRM) errors.
        loader.maybeThrowError()
        primarySampleQueue.maybeThrowError()
    }

    /**
     * Runs once the loading thread has stopped, so queues are released only when nothing writes to
     * them.
     */
    override fun onLoaderReleased() {
        primarySampleQueue.release()
        embeddedCaptionsSampleQueue.release()
        embeddedTimecodesSampleQueue.release()
        embeddedId3SampleQueue?.release()
    }

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        // While a seek waits for its cancelled load, nothing is read, so samples from before the
        // seek are not returned ahead of the reset in onLoadCanceled.
        if (pendingResetPositionUs != C.TIME_UNSET) return C.RESULT_NOTHING_READ
        val result = primarySampleQueue.read(formatHolder, buffer, readFlags, false)
        if (result == C.RESULT_FORMAT_READ) {
            // Merges the selected track's manifest information into the format the extractor
            // produced.
            formatHolder.format = formatHolder.format?.withManifestFormatInfo(format)
        }
        if (result == C.RESULT_BUFFER_READ) {
            currentPositionUs = buffer.timeUs
        }
        return result
    }

    override fun reevaluateBuffer(positionUs: Long) {
        // Unlike discardBuffer, always discards only up to a keyframe.
        primarySampleQueue.discardTo(positionUs, true, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, true, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, true, true)
        embeddedId3SampleQueue?.discardTo(positionUs, true, true)
    }

    fun release() {
        // Queues are pre-released first; loader.release(this) then calls onLoaderReleased for the
        // final release.
        primarySampleQueue.preRelease()
        embeddedCaptionsSampleQueue.preRelease()
        embeddedTimecodesSampleQueue.preRelease()
        embeddedId3SampleQueue?.preRelease()
        loader.release(this)
    }

    fun seekToUs(positionUs: Long) {
        Logger2.i(THEO_HESP_LOG_TAG) { "Seek to ${positionUs}us, cancellingLoad=${loader.isLoading}" }
        // With no load running the queues can be reset at once.
        if (loader.isLoading) {
            // The queues are reset in onLoadCanceled, once the loading thread has stopped.
            pendingResetPositionUs = positionUs
            loader.cancelLoading()
        } else {
            primarySampleQueue.reset()
            embeddedCaptionsSampleQueue.reset()
            embeddedTimecodesSampleQueue.reset()
            embeddedId3SampleQueue?.reset()
        }

        currentPositionUs = positionUs
        // The next continueLoading requests an initialization segment at the seek position.
        hasInitializer = false
        hspcIndex = null
        // Also set in onLoadCanceled from pendingResetPositionUs, after samples written during
        // cancellation have been dropped.
        nextLoadPosition = positionUs
    }

    override fun skipData(positionUs: Long): Int {
        // End-of-queue positions are not allowed, so skipping past the last sample yields 0.
        val skipCount = primarySampleQueue.getSkipCount(positionUs, false)
        primarySampleQueue.skip(skipCount)
        return skipCount
    }

    fun triggerAbr() {
        if (loader.hasFatalError()) return
        // Zero when empty, otherwise buffered minus played, floored at 0; example: buffered
        // 5_000_000 and current 3_200_000 give 1_800_000, passed as both buffered and available
        // duration.
        val bufferedUs = if (primarySampleQueue.largestQueuedTimestampUs == Long.MIN_VALUE) 0L else max(0L, bufferedPositionUs - currentPositionUs)
        trackSelection.updateSelectedTrack(
            currentPositionUs,
            bufferedUs,
            bufferedUs,
            listOf(),
            arrayOf(MediaChunkIterator.EMPTY),
        )
        // Re-applies the same selection object so a changed selected index becomes a format
        // switch.
        updateTrackSelection(trackSelection)
    }

    fun updateTrackSelection(trackSelection: ExoTrackSelection) {
        this.trackSelection = trackSelection
        val newFormat = trackSelection.trackGroup.getFormat(trackSelection.selectedIndexInTrackGroup)
        // Same format means nothing to restart.
        if (format == newFormat) return
        Logger2.i(THEO_HESP_LOG_TAG) { "Quality switch: ${format.id} (${format.bitrate}bps) -> ${newFormat.id} (${newFormat.bitrate}bps), cancellingLoad=${loader.isLoading}" }
        if (loader.isLoading) {
            // No pending reset is set, so queued samples are kept and loading resumes from
            // nextLoadPosition with the new quality's initialization segment.
            loader.cancelLoading()
        }
        format = newFormat
        hasInitializer = false
        hspcIndex = null
    }

    override fun onLoadCanceled(loadTask: ExtractorLoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        val evInfo = LoadEventInfo(
            loadTask.loadTaskId,
            loadTask.dataSpec,
            loadTask.dataSource.lastOpenedUri,
            loadTask.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadTask.dataSource.bytesRead,
        )
        // The task is concluded for the error-handling policy before its event is dispatched.
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadTask.loadTaskId)
        mediaSourceEventDispatcher.loadCanceled(
            evInfo,
            loadTask.dataType,
            primaryTrackType,
            loadTask.trackFormat,
            loadTask.trackSelection.selectionReason,
            loadTask.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
        )

        // Queues are reset only for a seek, and not when the cancel came from release; the pending
        // position is cleared either way.
        if (pendingResetPositionUs != C.TIME_UNSET && !released) {
            primarySampleQueue.reset()
            embeddedCaptionsSampleQueue.reset()
            embeddedTimecodesSampleQueue.reset()
            embeddedId3SampleQueue?.reset()
            nextLoadPosition = pendingResetPositionUs
        }
        pendingResetPositionUs = C.TIME_UNSET

        // Reset the extractor state.
        Logger2.i(THEO_HESP_LOG_TAG) { "Load cancelled: uri=${loadTask.dataSpec.uri}, re-creating extractor" }
        // A fresh extractor drops any partially parsed state from the cancelled response; the same
        // extractorOutput and emsgOutput are reused.
        extractor = FragmentedMp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 0, null, null, embeddedCaptions?.formats ?: listOf(), emsgOutput)
        extractor.init(extractorOutput)

        // Asks the player to call continueLoading again, which starts with an initialization
        // request.
        callback.onContinueLoadingRequested(this)
    }

    override fun onLoadCompleted(loadTask: ExtractorLoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val evInfo = LoadEventInfo(
            loadTask.loadTaskId,
            loadTask.dataSpec,
            loadTask.dataSource.lastOpenedUri,
            loadTask.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadTask.dataSource.bytesRead,
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadTask.loadTaskId)
        mediaSourceEventDispatcher.loadCompleted(
            evInfo,
            loadTask.dataType,
            primaryTrackType,
            loadTask.trackFormat,
            loadTask.trackSelection.selectionReason,
            loadTask.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
        )
        // Each completed segment triggers the request for the next one.
        callback.onContinueLoadingRequested(this)
    }

    override fun onLoadError(loadTask: ExtractorLoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): Loader.LoadErrorAction {
        val evInfo = LoadEventInfo(
            loadTask.loadTaskId,
            loadTask.dataSpec,
            loadTask.dataSource.lastOpenedUri,
            loadTask.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadTask.dataSource.bytesRead,
        )
        val retry = when {
            // Example: a seventh error is fatal whatever the policy says; earlier ones use the
            // policy's delay, and C.TIME_UNSET from it is fatal too.
            errorCount > 6 -> Loader.DONT_RETRY_FATAL
            else -> loadErrorHandlingPolicy.getRetryDelayMsFor(
                LoadErrorHandlingPolicy.LoadErrorInfo(evInfo, MediaLoadData(loadTask.dataType), error, errorCount)
            ).let { duration ->
                when (duration) {
                    C.TIME_UNSET -> Loader.DONT_RETRY_FATAL
                    else -> Loader.createRetryAction(false, duration)
                }
            }
        }

        checkNotNull(retry)

        val isFatal = !retry.isRetry
        Logger2.w(THEO_HESP_LOG_TAG) { "Segment load error: uri=${loadTask.dataSpec.uri}, error=${error.message}, attempt=$errorCount/6, fatal=$isFatal" }
        mediaSourceEventDispatcher.loadError(
            evInfo,
            loadTask.dataType,
            primaryTrackType,
            loadTask.trackFormat,
            loadTask.trackSelection.selectionReason,
            loadTask.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
            error,
            isFatal,
        )

        // A retried task stays open in the policy; it is concluded only when no retry follows.
        if (!retry.isRetry) {
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadTask.loadTaskId)
        }

        return retry
    }

    /**
     * Seek parameters are ignored; the requested position is used as is.
     */
    fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters?): Long = positionUs

    /**
     * Forwards samples to the primary queue unchanged and records each sample time.
     */
    inner class PositionTrackingTrackOutput(sampleQueue: SampleQueue) : ForwardingTrackOutput(sampleQueue) {
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            super.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            // Example: after writing a sample at 12_400_000 us, nextLoadPosition and, with an
            // empty queue, the buffered position report 12_400_000.
            nextLoadPosition = timeUs
        }
    }
}

const val THEO_HESP_LOG_TAG = "THEO_HESP"
