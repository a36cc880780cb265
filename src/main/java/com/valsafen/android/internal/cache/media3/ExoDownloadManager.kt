/*
 * Wraps a Media3 DownloadManager that downloads into the shared cache, keeps its own latest
 * Download snapshot per request id, and forwards changes to registered listeners. The manager
 * starts paused. When it reports initialization, active downloads get stop reason 1000, completed
 * and failed downloads are read from the index on an IO thread, the manager is resumed, the
 * initialized deferred completes, and every known download is reported once. Most public
 * operations check that the manager is initialized, so callers await ensureInitialized first.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.util.Log

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.Download.FAILURE_REASON_NONE
import androidx.media3.exoplayer.offline.Download.STATE_COMPLETED
import androidx.media3.exoplayer.offline.Download.STATE_DOWNLOADING
import androidx.media3.exoplayer.offline.Download.STATE_FAILED
import androidx.media3.exoplayer.offline.Download.STATE_QUEUED
import androidx.media3.exoplayer.offline.Download.STATE_STOPPED
import androidx.media3.exoplayer.offline.Download.STOP_REASON_NONE
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.media3.exoplayer.scheduler.Requirements

import com.valsafen.android.api.event.cache.CacheEvent
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource.NetworkDataSourceFactory
import com.valsafen.android.internal.util.Logger2

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * It registers itself as the Media3 manager's listener, so the override callbacks below arrive
 * from that manager.
 */
@UnstableApi
internal class ExoDownloadManager(
    context: Context,
    private val network: NetworkManager,
    private val cache: Cache,
    private val cacheKeyFactory: CacheKeyFactory,
    internal val downloadIndex: WritableDownloadIndex,
) : DefaultEventDispatcher<CacheEvent<*>>(), DownloadManager.Listener {
    /**
     * These callbacks mirror the Media3 listener without the manager argument. onDownloadChanged
     * receives both real changes and the notifications sent once after initialization.
     */
    interface Listener {
        fun onDownloadChanged(download: Download, finalException: Exception?)
        fun onDownloadRemoved(download: Download)
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * disturbing the ongoing iteration.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Six threads shared by all downloaders that the factory below creates.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(6)

    /**
     * Parent of the coroutine scope and of the initialized deferred, which is created as its
     * child.
     */
    private val job: CompletableJob = Job()

    // for launching coroutines
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Completed with true near the end of the initialization coroutine; ensureInitialized suspends
     * on it.
     */
    private val initialized: CompletableDeferred<Boolean> = CompletableDeferred(job)

    private val downloadManager = run {
        // Downloads write through the same cache and key factory as playback; DefaultDataSource
        // wraps the network-backed factory, so it is used for HTTP URIs while DefaultDataSource
        // serves other URI schemes itself.
        val decoratedDownloadContentFactory =
            CacheDataSource.Factory()
                .setCache(cache)
                .setCacheKeyFactory(cacheKeyFactory)
                .setUpstreamDataSourceFactory(
                    DefaultDataSource.Factory(
                        context,
                        NetworkDataSourceFactory(network)
                    )
                )
        val downloaderFactory = CacheDownloaderFactory(
            decoratedDownloadContentFactory, downloadExecutor
        )

        // Paused right after construction, so no download starts before onInitialized has applied
        // stop reasons and loaded terminal downloads; resumeDownloads there lifts the pause.
        DownloadManager(context, downloadIndex, downloaderFactory).apply {
            pauseDownloads()
            addListener(this@ExoDownloadManager)
        }
    }

    /**
     * Latest known Download per request id: non-terminal ones come from the manager and completed
     * or failed ones from the index. It is updated from the callbacks and by applyStopReason.
     */
    private val downloadByRequestId: MutableMap<String, Download> = mutableMapOf()
    /**
     * Requests that are being removed and re-added by removeDownloadedFiles, whose removal
     * callback must not reach listeners.
     */
    private val temporarilyRemovedDownloads: MutableSet<DownloadRequest> = mutableSetOf()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Adds the download, keeping the stop reason of an already known download;
     * a new download is added in a stopped state.
     */
    fun addOrUpdateDownload(request: DownloadRequest) {
        check(downloadManager.isInitialized)
        val currentDownload = downloadByRequestId[request.id]
        // Example: a known download with stop reason 0 is re-added with 0 and keeps going. An
        // unknown request id gets 1000, the reason pauseDownload uses, so it waits for
        // resumeDownload.
        val stopReason: Int = currentDownload?.stopReason ?: 1000
        downloadManager.addDownload(request, stopReason)
    }

    suspend fun ensureInitialized() {
        // Returns only after the initialization coroutine has loaded terminal downloads and
        // resumed the manager.
        initialized.await()
    }

    fun getDownloadByRequestId(id: String): Download? {
        check(downloadManager.isInitialized)
        return downloadByRequestId[id]
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager, download: Download, finalException: Exception?
    ) {
        // A change after a temporary removal means the request was re-added, so its marker is
        // dropped here.
        temporarilyRemovedDownloads.remove(download.request)
        downloadByRequestId[download.request.id] = download
        notifyDownloadChanged(download, finalException)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        // Ignores the removal caused by removeDownloadedFiles: the map entry stays and listeners
        // are not told, because the request is added again right after.
        if (temporarilyRemovedDownloads.remove(download.request)) {
            return
        }
        downloadByRequestId.remove(download.request.id)
        listeners.forEach { l -> l.onDownloadRemoved(download) }
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        check(downloadManager.isInitialized)

        // currentDownloads holds only non-terminal downloads, so completed and failed ones are
        // loaded separately below.
        downloadManager.currentDownloads.forEach { download: Download ->
            downloadByRequestId[download.request.id] = download
            when (download.state) {
                STATE_DOWNLOADING, STATE_QUEUED -> {
                    val requestId=download.request.id;
                    // Downloads that were queued or downloading get stop reason 1000, so they stay
                    // stopped after resumeDownloads until resumeDownload is called.
                    pauseDownload(requestId)
                }

                else -> {
                }
            }
        }
        // Runs on the main dispatcher; only the index read inside getTerminalDownloads moves to
        // the IO dispatcher.
        scope.launch {
            // Load the downloads in a terminal state from the download index
            val terminalDownloads = getTerminalDownloads()
            terminalDownloads.forEach { download: Download ->
                downloadByRequestId[download.request.id] = download
            }

            // NOTE: resume downloads only after getting all terminal downloads from our
            // Download index database
            downloadManager.resumeDownloads()

            // ensureInitialized callers resume from here. The loop below then reports every entry,
            // including the paused ones from currentDownloads, with a null exception.
            initialized.complete(true)

            // NOTE: notifying on all of the downloads that were already in DB
            downloadByRequestId.forEach { entry: Map.Entry<String, Download> ->
                notifyDownloadChanged(entry.value, null)
            }
        }
    }

    private suspend fun getTerminalDownloads(): List<Download> =
        scope.async(Dispatchers.IO) {
            // use closes the cursor even if reading fails; each row becomes one Download snapshot.
            downloadIndex.getDownloads(STATE_COMPLETED, STATE_FAILED).use { cursor ->
                val downloads = mutableListOf<Download>()
                while (cursor.moveToNext()) {
                    downloads.add(cursor.download)
                }
                downloads
            }
        }.await()

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int
    ) {
        // Log the pause of downloads
        if (notMetRequirements != 0) {
            if (Logger2.isTagEnabled("THEO_Cache")) {
                val message = "Caching paused because of requirements that are not met: $notMetRequirements"
                Log.v("THEO_Cache", message)
                Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
        }
    }

    fun notifyDownloadChanged(download: Download, finalException: Exception?) {
        // Listeners are called one after another on the caller's thread, from both the manager
        // callback and the initialization coroutine.
        listeners.forEach { l -> l.onDownloadChanged(download, finalException) }
    }

    fun pauseDownload(requestId: String) {
        check(downloadManager.isInitialized)
        applyStopReason(requestId, 1000)
    }

    fun removeDownload(request: DownloadRequest) {
        check(downloadManager.isInitialized)
        // Clears any pending marker, so this removal reaches listeners and drops the map entry.
        temporarilyRemovedDownloads.remove(request)
        downloadManager.removeDownload(request.id)
    }

    fun removeDownloadedFiles(request: DownloadRequest) {
        check(downloadManager.isInitialized)
        // The marker makes onDownloadRemoved ignore this removal. Re-adding with stop reason 1000
        // keeps the request known but stopped, while the removal deletes its downloaded data.
        temporarilyRemovedDownloads.add(request)
        downloadManager.removeDownload(request.id)
        downloadManager.addDownload(request, 1000)
    }

    fun resumeDownload(requestId: String) {
        check(downloadManager.isInitialized)
        // 0 equals STOP_REASON_NONE, which lets the manager queue the download again.
        applyStopReason(requestId, 0)
    }

    fun applyStopReason(requestId: String, stopReason: Int) {
        // The manager applies the reason on its own thread. The snapshot below is rewritten at
        // once, so getDownloadByRequestId shows the new reason before the callback arrives. An
        // unknown id only reaches the manager.
        downloadManager.setStopReason(requestId, stopReason)
        downloadByRequestId[requestId]?.let {
            if (it.stopReason == stopReason) {
                // Ignore, it is already correctly updated
                return
            }
            val downloadRequest = it.request
            var downloadState = it.state
            val downloadStartTimeMs = it.startTimeMs
            val downloadUpdateTimeMs = it.updateTimeMs
            val downloadContentLength = it.contentLength
            val downloadFailureReason = it.failureReason
            val downloadBytesDownloaded = it.bytesDownloaded
            val downloadPercentageDownloaded = it.percentDownloaded
            val downloadProgress = DownloadProgress().apply {
                bytesDownloaded = downloadBytesDownloaded
                percentDownloaded = downloadPercentageDownloaded
            }
            // Example: a queued download with no failure and new reason 1000 becomes
            // STATE_STOPPED, and back with reason 0 it becomes STATE_QUEUED. A download with any
            // failure reason is recorded as STATE_FAILED either way. Other states, such as
            // completed, are kept.
            if (downloadFailureReason != FAILURE_REASON_NONE) {
                downloadState = STATE_FAILED
            } else if (stopReason != STOP_REASON_NONE) {
                if (downloadState == STATE_DOWNLOADING || downloadState == STATE_QUEUED) {
                    downloadState = STATE_STOPPED
                }
            } else { // No stop reason anymore: a stopped download is queued again
                if (downloadState == STATE_STOPPED) {
                    downloadState = STATE_QUEUED
                }
            }
            // A new Download is built from the old values, and only the state and the stop reason
            // change.
            downloadByRequestId[requestId] = Download(
                downloadRequest,
                downloadState,
                downloadStartTimeMs,
                downloadUpdateTimeMs,
                downloadContentLength,
                stopReason,
                downloadFailureReason,
                downloadProgress,
            )
        }
    }
}
