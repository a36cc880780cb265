package com.brentvatne.exoplayer

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import androidx.media3.exoplayer.smoothstreaming.offline.SsDownloader
import com.brentvatne.common.api.DRMProps
import com.brentvatne.common.api.Source
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Cache manager for offline video downloads in react-native-video.
 *
 * Supports DASH, HLS, Smooth Streaming, and Progressive (mp4) sources.
 * Progressive sources are downloaded directly; other sources are prepared with
 * DownloadHelper and then fetched with format-specific Downloaders.
 *
 * DRM offline license operations are delegated to [OfflineDrmLicenseManager].
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class RNVCacheManager(
    private val context: Context,
    private val httpDataSourceFactory: () -> HttpDataSource.Factory,
    private val bandwidthHttpDataSourceFactory: () -> HttpDataSource.Factory,
) {
    /**
     * Keyed by the source URI string. An entry exists only while a download() call is running,
     * because both download paths remove it in a finally block.
     */
    private val activeDownloaders = ConcurrentHashMap<String, Downloader>()

    val offlineDrmLicenseManager: OfflineDrmLicenseManager by lazy {
        OfflineDrmLicenseManager(context)
    }

    // MARK: - Public API

    /**
     * Cache a source for offline playback. Downloads media data using format-specific
     * Downloaders (DASH/HLS/SS/Progressive), and acquires an offline DRM license
     * if the source is Widevine-protected.
     */
    fun cacheSource(
        cacheSourceObj: Source,
        promise: Promise,
        onProgress: (finished: Boolean, isCaching: Boolean, cachedUri: String?, progress: Double?) -> Unit,
    ) {
        val uri = cacheSourceObj.uri
        if (uri == null) {
            Log.e(TAG, "cacheSource: Source or URI is null")
            promise.reject("INVALID_SOURCE", "Source or URI is null")
            return
        }

        RNVDownloadCache.init(context)
        if (RNVDownloadCache.cache == null) {
            Log.e(TAG, "cacheSource: Download cache could not be initialized")
            promise.reject("CACHE_ERROR", "Cache not available")
            return
        }

        val uriString = uri.toString()
        val drmProps = cacheSourceObj.drmProps
        val source = cacheSourceObj

        UiThreadUtil.runOnUiThread {
            onProgress(false, false, null, 0.0)
        }

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // For DRM sources: acquire offline key set BEFORE downloading segments.
                var hasPersistentLicense = false

                // The license is fetched before the segment download starts. A missing format or a
                // null key set does not abort caching; it only sets isCaching to false in the
                // progress events.
                if (drmProps?.drmType != null) {
                    val drmUUID = Util.getDrmUuid(drmProps.drmType!!)
                    if (WIDEVINE_UUID == drmUUID) {
                        // Fetch a Format with drmInitData for the license request
                        val drmFormat = fetchDrmFormat(source)
                        if (drmFormat != null) {
                            val keySetId =
                                offlineDrmLicenseManager.downloadLicense(
                                    uriString,
                                    drmProps,
                                    httpDataSourceFactory(),
                                    drmFormat,
                                )
                            if (keySetId != null) {
                                hasPersistentLicense = true
                            }
                        }
                    }
                }

                // After DRM license handling, download media segments normally
                val mimeType = downloadSegments(source, hasPersistentLicense, onProgress)
                // The URI is marked complete only after downloadSegments returns without throwing.
                // A cancelled or failed download never reaches this line. The stream's type is kept
                // with it, so its removal takes the same downloader.
                RNVDownloadIndex.markDownloadComplete(uriString, mimeType)

                UiThreadUtil.runOnUiThread {
                    onProgress(true, hasPersistentLicense, uriString, null)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                Log.e(TAG, "cacheSource: exception: ${e.message}", e)
                // The final progress event is sent with finished=false, so listeners see the
                // attempt end without a completion flag.
                UiThreadUtil.runOnUiThread {
                    onProgress(false, false, null, null)
                }
                // Cancellation surfaces as an interrupt, either directly or wrapped in an
                // IOException, or as the cancelled download task's CancellationException. That case
                // is reported as CACHE_CANCELLED so callers can tell it apart from a real failure.
                if (e is InterruptedException || e is InterruptedIOException || e is CancellationException ||
                    (e is IOException && e.cause is InterruptedException)
                ) {
                    promise.reject("CACHE_CANCELLED", "Download was cancelled", e)
                } else {
                    promise.reject("CACHE_ERROR", "Failed to cache source: ${e.message}", e)
                }
            }
        }
        // shutdown() only stops the executor from taking new tasks. The task already submitted
        // still runs, and cacheSource returns at once.
        executor.shutdown()
    }

    /**
     * Remove a specific source from cache by URI.
     */
    fun removeCachedSource(
        uri: String,
        drmProps: DRMProps?,
        promise: Promise,
    ) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // The license is released before any cached data is removed. If that release
                // throws, the catch rejects the promise and the cache entries and index record
                // stay in place.
                if (drmProps != null) {
                    offlineDrmLicenseManager.releaseLicense(uri, drmProps, httpDataSourceFactory())
                }
                // The resource is removed from both the playback cache and the download cache,
                // since either may hold data for this URI.
                RNVSimpleCache.getSimpleCache()?.removeResource(uri)
                RNVDownloadCache.init(context)
                // A stream's downloader removes its manifest with every playlist and segment.
                val factory = CacheDataSource.Factory().setCache(RNVDownloadCache.cache!!)
                val type = Util.inferContentTypeForUriAndMimeType(Uri.parse(uri), RNVDownloadIndex.getMimeType(uri))
                downloaderFor(type, MediaItem.fromUri(uri), factory).remove()
                RNVDownloadIndex.removeDownload(uri)
                promise.resolve(null)
            } catch (e: Exception) {
                Log.e(TAG, "removeCachedSource: error: ${e.message}", e)
                promise.reject("REMOVE_CACHE_ERROR", "Failed to remove cached source: ${e.message}", e)
            }
        }
        executor.shutdown()
    }

    /**
     * Clear the entire cache. Releases all active licenses and empties caches.
     */
    fun clearCache(
        drmProps: DRMProps?,
        promise: Promise,
    ) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                // An exception here skips clearing the caches and the index entirely, and the
                // promise is rejected.
                offlineDrmLicenseManager.releaseAllLicenses(drmProps, httpDataSourceFactory())
                // Clear all cached entries from SimpleCache
                try {
                    val simpleCache = RNVSimpleCache.getSimpleCache()
                    if (simpleCache != null) {
                        // The keys are copied to a list first, because removing resources while
                        // iterating the live key set would change that set mid-loop.
                        for (key in simpleCache.keys.toList()) {
                            simpleCache.removeResource(key)
                        }
                    }
                } catch (_: Exception) {}
                // Clear all cached entries from DownloadCache
                try {
                    RNVDownloadCache.init(context)
                    val dlCache = RNVDownloadCache.cache
                    if (dlCache != null) {
                        for (key in dlCache.keys.toList()) {
                            dlCache.removeResource(key)
                        }
                    }
                } catch (_: Exception) {}
                RNVDownloadIndex.clearAll()
                promise.resolve(null)
            } catch (e: Exception) {
                Log.e(TAG, "clearCache: error: ${e.message}", e)
                promise.reject("CLEAR_CACHE_ERROR", "Failed to clear cache: ${e.message}", e)
            }
        }
        executor.shutdown()
    }

    /**
     * Cancel an active caching operation for the given URI.
     */
    fun cancelCaching(uri: String) {
        // Cancelling affects only a download currently registered under this exact URI string. If
        // nothing is registered for it, nothing happens.
        val downloader = activeDownloaders[uri]
        if (downloader != null) {
            downloader.cancel()
            activeDownloaders.remove(uri)
        }
    }

    /**
     * Check if a URI is fully cached.
     */
    fun isSourceCached(uri: String): Boolean = RNVDownloadIndex.isDownloaded(context, uri)

    /**
     * Get the stored offline DRM license key set ID for a URI, if any.
     */
    fun getStoredKeySetId(uri: String): ByteArray? = offlineDrmLicenseManager.getStoredKeySetId(uri)

    /**
     * List all cached sources metadata from the persistent download index.
     */
    fun listCachedSources(): List<Map<String, Any>> = RNVDownloadIndex.listDownloads(context)

    /**
     * Acquire an offline DRM license for a source using the DRM format found in its tracks.
     */
    fun acquireOfflineDrmLicense(
        tracks: Tracks,
        source: Source,
        onLicenseAcquired: () -> Unit,
    ) {
        // Extract a Format with drmInitData from the tracks
        var drmFormat: Format? = null
        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                if (format.drmInitData != null) {
                    drmFormat = format
                    break
                }
            }
            // Stops at the first track that carries DRM init data, across all groups.
            if (drmFormat != null) break
        }

        val format =
            drmFormat
                ?: run {
                    Log.w(TAG, "acquireOfflineDrmLicense: no DRM format found in tracks, skipping")
                    return
                }

        // A missing URI or missing DRM props returns silently, and the callback is never invoked.
        val uri = source.uri?.toString() ?: return
        val drmProps = source.drmProps ?: return

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val licenseKeySetId =
                offlineDrmLicenseManager.downloadLicense(
                    uri,
                    drmProps,
                    httpDataSourceFactory(),
                    format,
                )
            // The callback fires only when a key set ID is returned, and it runs on the UI thread.
            if (licenseKeySetId != null) {
                UiThreadUtil.runOnUiThread {
                    onLicenseAcquired()
                }
            }
        }
        executor.shutdown()
    }

    // MARK: - Private Helpers

    /**
     * Download media segments for any source type. Progressive sources are downloaded
     * directly; others go through DownloadHelper + format-specific Downloaders.
     * DRM license acquisition is handled separately before calling this method.
     * Returns the MIME type of the stream it was downloaded as, null for a progressive file.
     */
    private fun downloadSegments(
        cacheSource: Source,
        hasPersistentLicense: Boolean,
        onProgress: (Boolean, Boolean, String?, Double?) -> Unit,
    ): String? {
        val uri = cacheSource.uri ?: throw Exception("URI is null")
        // An explicit extension gets a leading dot so inferContentType sees it the same way as a
        // path segment. For example, "m3u8" becomes ".m3u8". Without one, the last path segment is
        // used; an empty result infers as CONTENT_TYPE_OTHER and goes down the progressive path.
        val extension = if (!TextUtils.isEmpty(cacheSource.extension)) ".${cacheSource.extension}" else uri.lastPathSegment ?: ""
        val type = Util.inferContentType(extension)
        val mimeType = Util.getAdaptiveMimeTypeForContentType(type)

        RNVDownloadCache.init(context)

        val cacheDataSourceFactory =
            CacheDataSource.Factory()
                .setCache(RNVDownloadCache.cache!!)
                .setUpstreamDataSourceFactory(BomStrippingDataSource.Factory(bandwidthHttpDataSourceFactory.invoke()))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // CONTENT_TYPE_OTHER is treated as a progressive file and downloaded in one piece,
        // skipping DownloadHelper and track selection.
        if (type == C.CONTENT_TYPE_OTHER) {
            val progressiveItem = MediaItem.Builder().setUri(uri).build()
            val progressiveDownloader = ProgressiveDownloader(progressiveItem, cacheDataSourceFactory)
            val progressiveUriString = uri.toString()
            activeDownloaders[progressiveUriString] = progressiveDownloader

            try {
                progressiveDownloader.download { _, _, percentDownloaded ->
                    val progress = percentDownloaded / 100.0
                    UiThreadUtil.runOnUiThread {
                        onProgress(false, hasPersistentLicense, null, progress)
                    }
                }
            } finally {
                activeDownloaders.remove(progressiveUriString)
            }
            return mimeType
        }

        // Build MediaItem for download, with the stream's MIME type, so that a URL without an
        // extension is prepared as the stream it is
        val mediaItem = MediaItem.Builder().setUri(uri).setMimeType(mimeType).build()
        val trackSelectionParameters =
            TrackSelectionParameters.Builder(context)
                .setMaxVideoSize(1920, 1080)
                .build()

        // The prepare callbacks run on the UI thread while this worker thread blocks on the latch.
        // Every path (success, prepare error, or an exception while creating the helper) counts
        // down exactly once, so the wait ends before the timeout unless prepare never calls back.
        val latch = CountDownLatch(1)
        // One-element arrays let the callback lambdas on the UI thread hand results back to this
        // thread. After the latch, an error takes precedence over the request.
        val prepareError = arrayOfNulls<Exception>(1)
        val requestHolder = arrayOfNulls<DownloadRequest>(1)

        // Prepare DownloadHelper on the UI thread and wait for the resulting request
        UiThreadUtil.runOnUiThread {
            try {
                val helper =
                    DownloadHelper.Factory()
                        .setTrackSelectionParameters(trackSelectionParameters)
                        .setDataSourceFactory(cacheDataSourceFactory)
                        .create(mediaItem)

                helper.prepare(
                    object : DownloadHelper.Callback {
                        override fun onPrepared(
                            h: DownloadHelper,
                            tracksInfoAvailable: Boolean,
                        ) {
                            try {
                                // Passing null means no custom data is attached to the request.
                                // The helper is released right after, success or not, because only
                                // the request is needed from it.
                                requestHolder[0] = h.getDownloadRequest(null)
                            } catch (e: Exception) {
                                prepareError[0] = e
                            }
                            h.release()
                            latch.countDown()
                        }

                        override fun onPrepareError(
                            h: DownloadHelper,
                            e: IOException,
                        ) {
                            prepareError[0] = e
                            h.release()
                            latch.countDown()
                        }
                    },
                )
            } catch (e: Exception) {
                prepareError[0] = e
                latch.countDown()
            }
        }

        // Waits at most 60 seconds for the UI-thread prepare callback. On timeout the helper is
        // never released here, and a callback that arrives later only writes into the holders,
        // which nobody reads any more.
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw Exception("DownloadHelper prepare timed out")
        }
        val error = prepareError[0]
        if (error != null) {
            throw Exception("DownloadHelper prepare failed", error)
        }
        val downloadRequest = requestHolder[0] ?: throw Exception("DownloadRequest was null")
        val downloadItem = downloadRequest.toMediaItem()
        // Five threads are shared by the segment downloader. They are shut down in the finally
        // block, whether the download ends normally, fails, or is cancelled.
        val executor = Executors.newFixedThreadPool(5)

        val downloader: Downloader = downloaderFor(type, downloadItem, cacheDataSourceFactory, executor)

        val uriString = uri.toString()
        activeDownloaders[uriString] = downloader

        try {
            downloader.download { _, _, percentDownloaded ->
                val progress = percentDownloaded / 100.0
                UiThreadUtil.runOnUiThread {
                    onProgress(false, hasPersistentLicense, null, progress)
                }
            }
        } finally {
            activeDownloaders.remove(uriString)
            executor.shutdown()
        }
        return mimeType
    }

    /**
     * Fetch a Format with drmInitData from the source: from the manifest for DASH,
     * via a DownloadHelper prepare round for HLS/SS (does not download any media).
     */
    private fun fetchDrmFormat(cacheSource: Source): Format? {
        try {
            val uri = cacheSource.uri ?: return null
            val extension =
                if (!TextUtils.isEmpty(cacheSource.extension)) {
                    ".${cacheSource.extension}"
                } else {
                    uri.lastPathSegment ?: ""
                }
            val type = Util.inferContentType(extension)

            if (type == C.CONTENT_TYPE_DASH) {
                val dataSource = httpDataSourceFactory().createDataSource()
                val manifest = DashUtil.loadManifest(dataSource, uri)
                if (manifest.periodCount > 0) {
                    val period = manifest.getPeriod(0)
                    // Reflectively access adaptationSets and representations,
                    // then the format of each adaptation set's first Representation.
                    val adaptationSetsField = period.javaClass.getField("adaptationSets")
                    // The period's adaptationSets, each set's representations and their format are
                    // read as public fields by reflection.
                    val adaptationSets = adaptationSetsField.get(period) as List<*>

                    for (adaptationSet in adaptationSets) {
                        val repsField = adaptationSet!!.javaClass.getField("representations")
                        val reps = repsField.get(adaptationSet) as List<*>
                        // Only the first representation of each adaptation set is checked. The
                        // first one that carries DRM init data is returned.
                        if (reps.isNotEmpty()) {
                            val repFormatField = reps[0]!!.javaClass.getField("format")
                            val format = repFormatField.get(reps[0]) as Format
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
                return null
            } else if (type == C.CONTENT_TYPE_HLS || type == C.CONTENT_TYPE_SS) {
                return fetchDrmFormatViaDownloadHelper(uri, type)
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchDrmFormat: failed: ${e.message}", e)
        }

        return null
    }

    /**
     * Use DownloadHelper (async, block on latch) to find a DRM Format.
     * Used for HLS/SS where DownloadHelper can parse the manifest client-side.
     */
    private fun fetchDrmFormatViaDownloadHelper(uri: Uri, type: Int): Format? {
        val mediaItem = MediaItem.Builder().setUri(uri).setMimeType(Util.getAdaptiveMimeTypeForContentType(type)).build()
        // Unlike the segment download, this path reads straight over HTTP with no cache layer, so
        // nothing is written to the cache.
        val dataSourceFactory = BomStrippingDataSource.Factory(httpDataSourceFactory())

        val latch = CountDownLatch(1)
        var format: Format? = null
        var error: Exception? = null

        UiThreadUtil.runOnUiThread {
            try {
                val helper =
                    DownloadHelper.Factory()
                        .setDataSourceFactory(dataSourceFactory)
                        .setRenderersFactory(DefaultRenderersFactory(context))
                        .create(mediaItem)

                helper.prepare(
                    object : DownloadHelper.Callback {
                        override fun onPrepared(
                            helper: DownloadHelper,
                            tracksInfoAvailable: Boolean,
                        ) {
                            try {
                                format = findDrmFormat(helper)
                            } catch (e: Exception) {
                                error = e
                            }
                            helper.release()
                            latch.countDown()
                        }

                        override fun onPrepareError(
                            helper: DownloadHelper,
                            e: IOException,
                        ) {
                            error = e
                            helper.release()
                            latch.countDown()
                        }
                    },
                )
            } catch (e: Exception) {
                error = e
                latch.countDown()
            }
        }

        // Waits up to 30 seconds. A timeout or a prepare error gives null rather than an
        // exception.
        val completed = latch.await(30, java.util.concurrent.TimeUnit.SECONDS)
        if (!completed) {
            Log.e(TAG, "fetchDrmFormatViaDownloadHelper: timed out")
            return null
        }
        if (error != null) {
            Log.e(TAG, "fetchDrmFormatViaDownloadHelper: failed: ${error!!.message}")
            return null
        }
        return format
    }

    /**
     * Walk DownloadHelper's trackGroups to find a Format with drmInitData.
     */
    private fun findDrmFormat(helper: DownloadHelper): Format? {
        // Walks periods, then renderers, then track groups, then formats, and returns the first
        // format with DRM init data.
        for (periodIndex in 0 until helper.periodCount) {
            val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                for (trackGroupIndex in 0 until trackGroups.length) {
                    val trackGroup = trackGroups[trackGroupIndex]
                    for (formatIndex in 0 until trackGroup.length) {
                        val format = trackGroup.getFormat(formatIndex)
                        if (format.drmInitData != null) {
                            return format
                        }
                    }
                }
            }
        }
        // HLS formats prepared from the multivariant playlist carry no DRM init data; its
        // EXT-X-SESSION-KEY tags do.
        val sessionKey = (helper.manifest as? HlsManifest)?.multivariantPlaylist?.sessionKeyDrmInitData?.firstOrNull()
        return sessionKey?.let { Format.Builder().setDrmInitData(it).build() }
    }

    /** media3's downloader of a stream of [type] (DASH, SmoothStreaming, HLS, else progressive) over [factory]. */
    private fun downloaderFor(type: Int, item: MediaItem, factory: CacheDataSource.Factory, executor: Executor = Executor { it.run() }): Downloader =
        when (type) {
            C.CONTENT_TYPE_DASH -> DashDownloader(item, factory, executor)
            C.CONTENT_TYPE_SS -> SsDownloader(item, factory, executor)
            C.CONTENT_TYPE_HLS -> HlsDownloader(item, factory, executor)
            else -> ProgressiveDownloader(item, factory)
        }

    companion object {
        private const val TAG = "RNVCacheManager"

        @JvmField
        val WIDEVINE_UUID: UUID = C.WIDEVINE_UUID
    }
}
