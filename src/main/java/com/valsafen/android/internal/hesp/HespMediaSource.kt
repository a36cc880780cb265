/*
 * Media3 live source that fetches an HESP manifest through a Loader, syncs a server clock, and
 * publishes live timelines built from the manifest and a LivePointTracker. prepareSourceInternal
 * starts the manifest load and a refresh loop on the preparing thread's looper. onLoadCompleted
 * stores the manifest, then a coroutine creates the clock and tracker and emits the first
 * timeline. From then on the loop rebuilds the timeline every refresh interval. createPeriod
 * dereferences the manifest, clock, tracker and transfer listener with !!, so it throws if called
 * before they are set. releaseSourceInternal cancels the loop and tears down the loader, clock and
 * DRM manager.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import com.valsafen.android.internal.player.media3.SourcePayload
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Media3 [MediaSource] for HESP.
 *
 * Loads the manifest, syncs the server clock, and delegates to
 * [HespMediaPeriod] for playback of the first presentation.
 */
class HespMediaSource(
    private val manifestUri: Uri,
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val drmSessionManager: DrmSessionManager,
) : BaseMediaSource(), Loader.Callback<ParsingLoadable<HespManifest>> {

    /**
     * Set in onLoadCompleted and cleared on release; read by the refresh loop and by createPeriod.
     */
    internal var manifest: HespManifest? = null
        private set
    private var clock: ServerClock? = null
    /**
     * Created only after the clock sync finishes; until then the refresh loop builds no timeline
     * even though the manifest is present.
     */
    internal var latencyCalculator: LivePointTracker? = null
        private set
    /**
     * Lives from prepare to release and is handed to each HespMediaPeriod, so periods load on the
     * same Loader.
     */
    private var loader: Loader? = null
    /**
     * Bound to the looper of the thread that called prepare, so launched coroutines run on that
     * looper and touch these fields there.
     */
    private var scope: CoroutineScope? = null
    private var mediaTransferListener: TransferListener? = null
    private val eventDispatcher = createEventDispatcher(null)
    /**
     * Evaluated at construction, so a media item without metadata extras fails in
     * createMediaSource rather than later during playback.
     */
    private val typedSource = SourcePayload.fromBundle(mediaItem.mediaMetadata.extras!!).typedSource

    override fun getMediaItem(): MediaItem = mediaItem

    // --- MediaSource lifecycle ---

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        scope = CoroutineScope(Util.createHandlerForCurrentLooper().asCoroutineDispatcher())
        this.mediaTransferListener = mediaTransferListener
        // The DRM manager is given the playback looper and player id before prepare; its prepare
        // here is balanced by release in releaseSourceInternal.
        drmSessionManager.setPlayer(Looper.myLooper()!!, playerId)
        drmSessionManager.prepare()
        // Stored in the field before loading starts so maybeThrowSourceInfoRefreshError can
        // surface its errors.
        val loader = Loader("HespMediaSource").also { this.loader = it }
        val dataSource = dataSourceFactory.createDataSource()
        // The custom data tags the request as a manifest fetch for the data source layer, and
        // ManifestParser turns the response into a HespManifest.
        val loadable = ParsingLoadable(
            dataSource,
            DataSpec.Builder()
                .setUri(manifestUri)
                .setCustomData(DataSpecMetadata(C.DATA_TYPE_MANIFEST))
                .build(),
            C.DATA_TYPE_MANIFEST,
            ManifestParser(),
        )
        // If the loader already holds a fatal error, nothing is started, including the refresh
        // loop.
        if (loader.hasFatalError()) return
        if (Logger2.isTagEnabled("THEO_HESP")) {
            val msg = "Loading manifest: $manifestUri"
            Log.i("THEO_HESP", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_HESP", msg)
        }
        // The return value is the load start time in elapsed realtime, reused in the loadStarted
        // event below; the retry count comes from the policy for the manifest data type.
        val startLoading = loader.startLoading(
            loadable,
            this,
            loadErrorHandlingPolicy.getMinimumLoadableRetryCount(loadable.type),
        )
        // Starts right away and idles until both the manifest and the tracker exist, then
        // republishes the timeline so the live window keeps moving.
        scope?.launch {
            // Periodically rebuild the timeline from the current manifest and latency reference.
            while (isActive) {
                // Copied into locals so the null check and the constructor see the same values.
                val currentManifest = manifest
                val calculator = latencyCalculator
                if (currentManifest != null && calculator != null) {
                    // A failed rebuild is logged and skipped, leaving the last published timeline
                    // in place and the loop running.
                    val timeline = try {
                        HespLiveTimeline(mediaItem, currentManifest, calculator)
                    } catch (e: Exception) {
                        if (Logger2.isTagEnabled("THEO_HESP")) {
                            val msg = "Timeline construction failed: ${e.message}"
                            Log.w("THEO_HESP", msg)
                            Logger2.dispatchLog(Log.WARN, "THEO_HESP", msg)
                        }
                        null
                    }
                    if (timeline != null) {
                        refreshSourceInfo(timeline)
                    }
                }
                // Suspends without blocking the looper; with a one-second interval the timeline is
                // rebuilt about once per second.
                delay(RefreshConfig.MANIFEST_REFRESH_INTERVAL)
            }
        }
        eventDispatcher.loadStarted(
            LoadEventInfo(
                loadable.loadTaskId,
                loadable.dataSpec,
                startLoading,
            ),
            loadable.type,
        )
    }

    /**
     * Rethrows a fatal manifest load error so the player can report it; does nothing once release
     * has nulled the loader.
     */
    override fun maybeThrowSourceInfoRefreshError() {
        loader?.maybeThrowError()
    }

    /**
     * Every period plays presentation 0 of the manifest, whatever the period id or start position.
     */
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod {
        // Per-period dispatchers attach the period id to the load and DRM events they send.
        val dispatcher = createEventDispatcher(id)
        val drmEventDispatcher = createDrmEventDispatcher(id)
        return HespMediaPeriod(
            manifest!!.presentations[0],
            typedSource,
            loader!!,
            allocator,
            dataSourceFactory,
            drmSessionManager,
            drmEventDispatcher,
            loadErrorHandlingPolicy,
            dispatcher,
            clock!!,
            latencyCalculator!!,
            mediaTransferListener!!
        )
    }

    /**
     * Only periods made by createPeriod arrive here, so the cast holds.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        (mediaPeriod as HespMediaPeriod).release()
    }

    /**
     * The scope is cancelled first so neither the refresh loop nor a pending clock sync keeps
     * running once the clock is destroyed.
     */
    override fun releaseSourceInternal() {
        scope?.cancel()
        scope = null
        loader?.release()
        loader = null
        clock?.destroy()
        clock = null
        manifest = null
        drmSessionManager.release()
    }

    // --- Manifest async loading ---

    override fun onLoadCanceled(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        released: Boolean,
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.bytesLoaded(),
        )
        // Tells the policy this task is over so it can drop any state it keeps per task.
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        eventDispatcher.loadCanceled(loadEventInfo, loadable.type)
    }

    override fun onLoadCompleted(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.bytesLoaded(),
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        eventDispatcher.loadCompleted(loadEventInfo, loadable.type)
        // A completed ParsingLoadable carries its parsed result; storing it here still leaves the
        // refresh loop waiting for the tracker.
        val loadedManifest = loadable.result!!.also { this.manifest = it }
        if (Logger2.isTagEnabled("THEO_HESP")) {
            val msg = "Manifest loaded in ${loadDurationMs}ms (${loadable.bytesLoaded()} bytes), presentations=${loadedManifest.presentations.size}"
            Log.i("THEO_HESP", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_HESP", msg)
        }
        // The manifest names the time server, so clock sync cannot start before this load
        // completes.
        val url = loadedManifest.timeSource.url

        if (Logger2.isTagEnabled("THEO_HESP")) {
            val msg = "Syncing clock with time server: $url"
            Log.i("THEO_HESP", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_HESP", msg)
        }
        // Suspends, without blocking the calling thread, until the server clock is created; the
        // clock must exist before the live point reference below can be computed.
        scope?.launch {
            // The clock is assigned before the tracker; the tracker is set last, which is what
            // unblocks the refresh loop and createPeriod.
            val serverClock = ServerClock.create(url).also { clock = it }
            if (Logger2.isTagEnabled("THEO_HESP")) {
                val msg = "Clock synced, serverOffset=${serverClock.serverOffset}"
                Log.i("THEO_HESP", msg)
                Logger2.dispatchLog(Log.INFO, "THEO_HESP", msg)
            }

            val calculator = LivePointTracker().also { latencyCalculator = it }
            // Local reference = server offset plus manifest creation time in ms; media reference =
            // active presentation's current time in seconds. E.g. offset 2 s and creation time
            // 10,000 ms give 12 s, paired with currentTime 30 as 30 s.
            calculator.setLocalAbsoluteTimeAndServerMediaTimeManifestReference(
                serverClock.serverOffset + loadedManifest.creationDate.time.toDuration(DurationUnit.MILLISECONDS),
                loadedManifest.fullActivePresentation().currentTime.toNumber().toDuration(DurationUnit.SECONDS)
            )
            // Publishes the first timeline at once instead of waiting for the next loop tick.
            refreshSourceInfo(HespLiveTimeline(mediaItem, loadedManifest, calculator))
        }
    }

    override fun onLoadError(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): Loader.LoadErrorAction {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.bytesLoaded(),
        )
        val mediaLoadData = MediaLoadData(
            loadable.type,
        )
        // The policy returns a delay in ms, or C.TIME_UNSET to stop retrying.
        val retryDelayMsFor = loadErrorHandlingPolicy.getRetryDelayMsFor(
            LoadErrorHandlingPolicy.LoadErrorInfo(
                loadEventInfo,
                mediaLoadData,
                error,
                errorCount,
            ),
        )
        // C.TIME_UNSET makes the error fatal; any other value retries after that delay, with false
        // meaning errorCount keeps counting up. E.g. 1000 retries after one second.
        val loadErrorAction: Loader.LoadErrorAction =
            if (retryDelayMsFor == C.TIME_UNSET) Loader.DONT_RETRY_FATAL else Loader.createRetryAction(
                false,
                retryDelayMsFor,
            )
        val isRetry = loadErrorAction.isRetry
        // Listeners are told of every failure, whether or not a retry follows.
        eventDispatcher.loadError(loadEventInfo, loadable.type, error, !isRetry)
        // The task is concluded only on the final failure; a retried load stays the same task.
        if (!isRetry) {
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        }
        return loadErrorAction
    }

    // --- Factory ---

    class HespMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {

        /**
         * Defaults apply unless the setters are called; both setters return this so calls can be
         * chained.
         */
        private var drmSessionManagerProvider: DrmSessionManagerProvider = DefaultDrmSessionManagerProvider()
        private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): HespMediaSourceFactory {
            this.drmSessionManagerProvider = drmSessionManagerProvider
            return this
        }

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): HespMediaSourceFactory {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
            return this
        }

        /**
         * Requires a local configuration URI on the media item, and gets a DRM manager for that
         * item from the provider.
         */
        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            return HespMediaSource(
                mediaItem.localConfiguration!!.uri,
                mediaItem,
                dataSourceFactory,
                loadErrorHandlingPolicy,
                drmSessionManagerProvider.get(
                    mediaItem,
                ),
            )
        }

        /**
         * CONTENT_TYPE_OTHER is the Media3 content type for formats outside DASH, HLS,
         * SmoothStreaming and RTSP.
         */
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_OTHER)
    }
}
