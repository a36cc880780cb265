/*
 * Drives one caching task through a Media3 download manager. init builds a media item from the
 * first source and prepares a DownloadHelper in a coroutine. It reads the duration and a
 * DRM-bearing format from the manifest, then either adopts an existing download with the same id
 * or enqueues a new request. Download-manager callbacks refresh the held Download and request, map
 * download states to caching statuses, start or stop a progress job, and forward events to the
 * listener on the main thread. pause, start and removeFiles await prepareJob so a request exists
 * before they act. Persistent Widevine licenses are fetched by at most one active license job, and
 * their keyset id is stored with the request.
 */
package com.valsafen.android.internal.cache.media3

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus.DONE
import com.valsafen.android.api.cache.CachingTaskStatus.ERROR
import com.valsafen.android.api.cache.CachingTaskStatus.EVICTED
import com.valsafen.android.api.cache.CachingTaskStatus.IDLE
import com.valsafen.android.api.cache.CachingTaskStatus.LOADING
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.LicenseType.PERSISTENT
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.cache.CacheAmount
import com.valsafen.android.internal.cache.DrmDataStore
import com.valsafen.android.internal.cache.SourceCacher
import com.valsafen.android.internal.cache.SourceCacherFactory
import com.valsafen.android.internal.drm.DrmSessionManagerFactory
import com.valsafen.android.internal.drm.getKeyIds
import com.valsafen.android.internal.drm.hasNonNullWidevineSchemaData
import com.valsafen.android.internal.global.PlayerGlobalImpl
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.player.ContentPlayerType.MEDIA_PLAYER
import com.valsafen.android.internal.player.media3.SourcePayload
import com.valsafen.android.internal.player.media3.TheoMediaSourceFactory
import com.valsafen.android.internal.player.media3.asExoMimeType
import com.valsafen.android.internal.timerange.TimeRangeImpl
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.upstream.ConfigurableLoadErrorHandlingPolicy
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.SourceTypeGuesser
import com.valsafen.android.internal.util.gson.GsonProvider
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.absoluteValue
import kotlin.time.DurationUnit
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Media3SourceCacher(private val context: Context, network: NetworkManager) : SourceCacher, ExoDownloadManager.Listener {

    /**
     * Obtained from CacheProvider, so other tasks may share it; callbacks are filtered by request
     * id.
     */
    @SuppressLint("StaticFieldLeak")
    private val downloadManager = CacheProvider.getDownloadManager(context, network)

    private lateinit var id: String
    private lateinit var source: SourceDescription
    private lateinit var typedSource: TypedSource
    private lateinit var parameters: CachingParameters
    private lateinit var amount: CacheAmount

    /**
     * Set either by init when a new request is built, or from the download manager's callback for
     * an existing download.
     */
    private var request: DownloadRequest? = null
    private var download: Download? = null

    /**
     * The first format that carries DRM init data. cacheLicenseInternal needs it, and without it
     * no license is fetched.
     */
    private var formatWithDrmInitData: Format? = null

    private val dataSourceFactory by lazy {
        DefaultDataSource.Factory(context, CacheProvider.getCacheDataSourceFactory(context, network))
    }

    internal val drmSessionManagerProvider by lazy {

        val playerGlobalImpl = ValsaFenGlobal.getSharedInstance(context) as PlayerGlobalImpl

        DrmSessionManagerFactory(
            network,
            null,
            null,
            playerGlobalImpl.contentProtectionIntegrationInitProvider,
        )
    }

    private val mediaSourceFactory by lazy {
        TheoMediaSourceFactory(dataSourceFactory).apply {
            setLoadErrorHandlingPolicy(ConfigurableLoadErrorHandlingPolicy())
            setDrmSessionManagerProvider(drmSessionManagerProvider)
        }
    }

    /**
     * -1.0 marks an unknown duration, which makes secondsCached report 0.
     */
    private var mediaDuration: Double = -1.0

    /**
     * Remembers the last status sent so that onProgress fires once on the transition into DONE.
     */
    private var lastStatus = IDLE

    private var progressJob: Job? = null

    internal var eventsListener: SourceCacher.EventsListener? = null

    private val exceptionHandler = CacheExceptionHandler(this)
    private val superVisorJob = SupervisorJob()

    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. Uncaught child
     * failures go to exceptionHandler.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + superVisorJob + exceptionHandler)

    private var licenseJob: Job? = null

    /**
     * Because it is an async in a supervisor scope, its failure is held in the Deferred rather
     * than sent to the handler. Later callers see the failure only when they await it.
     */
    internal lateinit var prepareJob: Deferred<Unit>

    @Suppress("DEPRECATION")
    override fun init(id: String, source: SourceDescription, parameters: CachingParameters) {
        this.id = id
        this.source = source
        this.parameters = parameters
        // Only the first source is cached. An empty source list throws IllegalStateException here.
        this.typedSource = checkNotNull(source.sources.firstOrNull())
        this.amount = CacheAmount.parse(parameters.amount)
        prepareJob = scope.async {

            // The download manager must be ready before getDownloadByRequestId or
            // addOrUpdateDownload below.
            downloadManager.ensureInitialized()

            // An explicit source type wins; otherwise the type is guessed from the URL.
            val type = typedSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(typedSource.src)

            val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(typedSource.src))
                .setMimeType(type.asExoMimeType)
                .setMediaMetadata(MediaMetadata.Builder()
                    .setExtras(
                        SourcePayload(
                            typedSource,
                            this@Media3SourceCacher.source.textTracks
                        ).toBundle()
                    ).build())
                .build()

            // Progressive sources get no MediaSource, and DownloadHelper handles them from the
            // media item alone.
            val mediaSource = if (SourceTypeGuesser.isProgressiveSourceType(type)) {
                null
            } else {
                mediaSourceFactory.createMediaSource(mediaItem)
            }


            val parameters = DownloadHelper.getDefaultTrackSelectorParameters(context).buildUpon()

            // Only a bandwidth from 0 up to Long.MAX_VALUE - 1 caps both bitrates. For example,
            // 2000000 limits audio and video to 2000000 each, while negative values or
            // Long.MAX_VALUE leave the defaults.
            if (this@Media3SourceCacher.parameters.bandwidth in 0..<Long.MAX_VALUE) {
                parameters.setMaxAudioBitrate(this@Media3SourceCacher.parameters.bandwidth.toInt())
                parameters.setMaxVideoBitrate(this@Media3SourceCacher.parameters.bandwidth.toInt())
            }

            val audioTracks = this@Media3SourceCacher.parameters.preferredTrackSelection.audioTrackSelection
            if (audioTracks.isNotEmpty()) {
                parameters.setPreferredAudioLanguages(*audioTracks)
            }

            val textTracks = this@Media3SourceCacher.parameters.preferredTrackSelection.textTrackSelection
            if (textTracks.isNotEmpty()) {
                parameters.setPreferredTextLanguages(*textTracks)
            }

            val trackSelector = parameters.build()

            val renderersFactory = DefaultRenderersFactory(context)
            val rendererCapabilities = DefaultRendererCapabilitiesList.Factory(renderersFactory).createRendererCapabilitiesList()

            val helper = DownloadHelper(mediaItem, mediaSource, trackSelector, rendererCapabilities)
            // The helper is released on every failure path. An IOException becomes SOURCE_INVALID;
            // other throwables are rethrown unchanged.
            try {
                helper.prepareAsync()
            } catch (e: IOException) {
                helper.release()
                throw CachingTaskError(ErrorCode.SOURCE_INVALID, e.message ?: "Error while connecting to the source", e)
            }
            catch (t: Throwable) {
                helper.release()
                throw t
            }
            // An HLS playlist gives microseconds and DASH gives milliseconds, and both are
            // converted to seconds. For example, 90000000 µs becomes 90.0. An unset value or other
            // manifest type yields -1.0.
            mediaDuration = when (val manifest = helper.manifest) {
                is HlsManifest -> manifest.mediaPlaylist.durationUs.takeIf { d -> d != C.TIME_UNSET }?.microseconds
                is DashManifest -> manifest.durationMs.takeIf { d -> d != C.TIME_UNSET }?.milliseconds
                else -> null
            }?.toDouble(DurationUnit.SECONDS) ?: -1.0
            formatWithDrmInitData = getFirstFormatWithDrmInitData(helper)

            val download = downloadManager.getDownloadByRequestId(id)

            // A download with this id already exists, so it is adopted rather than re-requested.
            // Replaying onDownloadChanged with it sets request and download and emits the current
            // status.
            if (download != null) {
                downloadManager.addListener(this@Media3SourceCacher)
                helper.release()
                onDownloadChanged(download, null)
                return@async
            }

            // The whole source description is serialized into the request's data.
            val json = GsonProvider.toJson(this@Media3SourceCacher.source).toByteArray()
            try {
                this@Media3SourceCacher.request = helper.getDownloadRequest(id, json)
                downloadManager.addOrUpdateDownload(request!!)
            } finally {
                helper.release()
            }
            // The listener is registered only after the request is queued or updated, so callbacks
            // for this id find request already set.
            downloadManager.addListener(this@Media3SourceCacher)
        }
    }

    @SuppressLint("WrongThread")
    override fun onDownloadChanged(download: Download, finalException: Exception?) {
        // The manager is shared, so events for other requests are ignored.
        if (download.request.id == id) {
            this.download = download
            this.request = download.request

            // Runs before status mapping so that the progress job matches the new download state.
            syncProgressJob()

            val status = when (download.state) {
                Download.STATE_DOWNLOADING -> LOADING
                Download.STATE_FAILED -> ERROR
                Download.STATE_COMPLETED -> DONE
                Download.STATE_REMOVING -> IDLE
                Download.STATE_RESTARTING -> LOADING
                // Queued and stopped downloads depend on whether the requested amount is already cached.
                else -> if (amount.isComplete(this)) DONE else IDLE
            }

            // A queued download produces no state change event, although its status is still
            // recorded below.
            if (download.state != Download.STATE_QUEUED) {
                eventsListener?.let {
                    scope.launch(Dispatchers.Main) {
                        it.onStateChange(status)
                    }
                }
            }


            // Fires one progress event when the status first becomes DONE. Repeated DONE callbacks
            // do not fire it again.
            if (status == DONE && lastStatus != DONE) {
                eventsListener?.let {
                    scope.launch(Dispatchers.Main) {
                        it.onProgress()
                    }
                }
            }

            lastStatus = status

            // A terminal exception is reported as CACHE_SOURCE_ERROR in addition to the state
            // change.
            finalException?.let {
                eventsListener?.let {
                    scope.launch(Dispatchers.Main) {
                        it.onError(CachingTaskError(ErrorCode.CACHE_SOURCE_ERROR, finalException.message ?: "An error occurred while caching.", finalException))
                    }
                }
            }


        }
    }

    private fun syncProgressJob() {
        // Acts only when "is downloading" and "progress job active" disagree. Downloading with no
        // active job launches one, and any other state cancels and clears an existing job.
        if ((download?.state == Download.STATE_DOWNLOADING) != (progressJob?.isActive == true)) {
            if (download?.state == Download.STATE_DOWNLOADING) {
                progressJob = scope.launch(block = ProgressLoopRunner(this))
            } else {
                progressJob?.let {
                    it.cancel()
                    progressJob = null
                }
            }
        }
    }

    // Polls the running download every 100 ms and reports progress whenever the downloaded byte count changes.
    internal suspend fun updateProgressLoop() {
        // Starting at 0 means the first nonzero byte count produces a progress event.
        var lastBytesDownloaded = 0L
        while (coroutineContext.isActive) {
            val download = download
            // Stops once the download is cleared or leaves the downloading state.
            if (download == null || download.state != Download.STATE_DOWNLOADING) {
                break
            }
            val bytesDownloaded = download.bytesDownloaded
            if (bytesDownloaded != lastBytesDownloaded) {
                eventsListener?.let {
                    scope.launch(Dispatchers.Main) {
                        it.onProgress()
                    }
                }
                // Once the parsed amount reports complete, the download is paused and polling
                // ends. It is paused rather than removed, so cached data stays.
                if (amount.isComplete(this)) {
                    pause()
                    break
                }
                // Updated only when the count changes, so an unchanged count produces no event.
                lastBytesDownloaded = bytesDownloaded
            }
            delay(100.milliseconds)
        }
    }

    override fun onDownloadRemoved(download: Download) {
        if (download.request.id == id) {
            // Clearing download first makes syncProgressJob cancel any running progress job.
            this.download = null

            syncProgressJob()

            downloadManager.removeListener(this)

            eventsListener?.let {
                scope.launch(Dispatchers.Main, block = EvictionNotifier(it))
            }

            // The eviction notice is launched before completing the supervisor. Coroutines
            // launched after completion would not run.
            superVisorJob.complete()
            lastStatus = EVICTED
        }
    }

    override val bytes: Double
        get() = download?.contentLength?.takeIf { it != -1L }?.toDouble() ?: -1.0
    override val bytesCached: Double
        get() = download?.bytesDownloaded?.toDouble() ?: 0.0
    override val cached: TimeRanges
        get() {
            val sc = secondsCached
            // Reports a single range from 0 to secondsCached, or an empty set when nothing is
            // cached.
            return if (sc == 0.0) TimeRangesImpl.empty() else TimeRangesImpl(listOf(
                TimeRangeImpl(0.0, sc)
            ))
        }
    override val duration: Double
        get() = mediaDuration

    @get:SuppressLint("WrongThread")
    override val percentageCached: Double
        get() = download?.percentDownloaded?.takeIf { it != -1f }?.div(100.0) ?: 0.0
    override val secondsCached: Double
        get() {
            val d = duration
            // The bound check rejects infinite and NaN durations, and the sign check rejects the
            // -1.0 marker. For example, 0.42 × 90.0 gives 37.8 seconds.
            return if (d.absoluteValue <= Double.MAX_VALUE && d >= 0.0) percentageCached * d else 0.0
        }

    override fun pause() {
        scope.launch {
            // Awaiting prepareJob rethrows any prepare failure inside this launch, so it reaches
            // exceptionHandler. A missing request does the same through checkNotNull.
            prepareJob.await()
            downloadManager.ensureInitialized()
            downloadManager.pauseDownload(checkNotNull(request).id)
        }
    }

    override fun removeAll() {
        // Cancels any preparation or license fetch still running.
        prepareJob.cancel()
        licenseJob?.cancel()
        // When a request exists, teardown is left to onDownloadRemoved after the manager removes
        // it, so the method returns early.
        request?.let {
            scope.launch {
                downloadManager.ensureInitialized()
                downloadManager.removeDownload(it)
            }
            return
        }

        // Without a request nothing was enqueued, so the listener, eviction notice and supervisor
        // are handled here directly.
        downloadManager.removeListener(this)

        eventsListener?.let {
            scope.launch(Dispatchers.Main, block = EvictionNotifier(it))
        }

        superVisorJob.complete()
        lastStatus = EVICTED
    }

    override fun removeFiles() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            // Removes the downloaded files for the request, after prepareJob and the manager are
            // ready.
            downloadManager.removeDownloadedFiles(checkNotNull(request))
        }
    }

    override fun renew(drmConfiguration: DRMConfiguration?) {
        // Forces a fresh license using the given configuration, or the source's own DRM
        // configuration when it is null.
        requestLicense(drmConfiguration ?: typedSource.drm, true)
    }

    override fun setEventsListener(eventsListener: SourceCacher.EventsListener) {
        this.eventsListener = eventsListener
    }

    override fun start() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            // Resumes only when the requested amount is not yet cached. The license request runs
            // either way.
            if (!amount.isComplete(this@Media3SourceCacher)) {
                downloadManager.resumeDownload(checkNotNull(request).id)
            }
            requestLicense(typedSource.drm, false)
        }
    }

    private fun requestLicense(drmConfiguration: DRMConfiguration?, force: Boolean) {
        // Only a Widevine configuration with a PERSISTENT license type is fetched. A running
        // license job blocks a second one, even when force is set.
        if (drmConfiguration != null && drmConfiguration.widevine?.licenseType == PERSISTENT) {
            if (licenseJob?.isActive != true) {
                licenseJob = scope.launch { CacheLicenseTask(this@Media3SourceCacher, force, drmConfiguration)() }
            }
        }
    }

    internal suspend fun cacheLicenseInternal(drmConfiguration: DRMConfiguration, forceRenewal: Boolean): ByteArray? {
        // Without a DRM-bearing format from the manifest there is nothing to license, so null is
        // returned.
        val format = formatWithDrmInitData ?: return null
        val drmInitData = checkNotNull(format.drmInitData)
        if (!drmInitData.hasNonNullWidevineSchemaData()) {
            if (Logger2.isTagEnabled("THEO_Cache")) {
                Log.w("THEO_Cache", "Cannot cache offline DRM license because no DRM init data found in manifest.")
                Logger2.dispatchLog(Log.WARN, "THEO_Cache", "Cannot cache offline DRM license because no DRM init data found in manifest.")
            }
            return null
        }

        eventsListener?.let {
            scope.launch(Dispatchers.Main) { StartLicenseCreationNotifier(it)() }
        }

        try {
            // The license download runs on the IO dispatcher. The resulting keyset id is stored
            // against the Widevine key ids from the init data.
            val offlineKeysetId = withContext(Dispatchers.IO) { DownloadLicenseTask(this@Media3SourceCacher, drmConfiguration, format)() }
            val drmSessionIds = drmInitData.getKeyIds(C.WIDEVINE_UUID).map { it.uuid } as ArrayList<UUID>
            storeOfflineKeys(offlineKeysetId, drmSessionIds)
            eventsListener?.let {
                scope.launch(Dispatchers.Main) { OfflineLicenseEventNotifier(it, drmSessionIds, forceRenewal)() }
            }
            return offlineKeysetId
        } catch (e: DrmSession.DrmSessionException) {
            eventsListener?.let {
                scope.launch(Dispatchers.Main) { LicenseCreationErrorNotifier(it, e, forceRenewal)() }
            }
            return null
        } finally {
            eventsListener?.let {
                scope.launch(Dispatchers.Main) { FinishOfflineLicenseCallback(it)() }
            }
        }
    }

    // The keyset id of the download request, or else the first one stored for this task's DRM sessions.
    internal val offlineKeySetId: ByteArray?
        get() {
            request?.keySetId?.let { return it }
            // Throws IllegalStateException if the DRM data store has no instance.
            val dataStore = checkNotNull(DrmDataStore.getInstance())
            for (sessionId in dataStore.getTaskDrmData(id)) {
                dataStore.getOfflineKeySetId(sessionId)?.let { return it }
            }
            return null
        }

    @OptIn(UnstableApi::class)
    internal fun storeOfflineKeys(offlineKeysetId: ByteArray, drmSessionIds: ArrayList<UUID>) {
        // If the keysetId has changed, update the downloadRequest, so we can retrieve the offline license later.
        val request = checkNotNull(this.request)
        if (!request.keySetId.contentEquals(offlineKeysetId)) {
            val updatedRequest = request.copyWithKeySetId(offlineKeysetId)
            this.request = updatedRequest
            // Re-submitting under the same id stores the new keyset id with the download.
            downloadManager.addOrUpdateDownload(updatedRequest)
        }

        // Persist the DRM sessions together with the offline keyset id.
        val dataStore = checkNotNull(DrmDataStore.getInstance())
        dataStore.saveSessions(drmSessionIds, offlineKeysetId, null)
    }

    internal object Media3SourceCacherFactory : SourceCacherFactory {
        override fun canCacheSource(source: SourceDescription, parameters: CachingParameters): Boolean {
            // Chosen purely by storage type; the source itself is not inspected.
            return parameters.storageType == CacheStorageType.MEDIA3
        }

        override val contentPlayerType: ContentPlayerType = MEDIA_PLAYER

        override fun createSourceCacher(context: Context, network: NetworkManager): Media3SourceCacher {
            return Media3SourceCacher(context, network)
        }

    }
}
