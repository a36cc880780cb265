/*
 * Builds media3 downloaders for cache downloads by inferring each request's content type from its
 * URI and MIME type. DASH and HLS requests go to lazily created segment downloader factories, and
 * every other recognised type goes to a progressive downloader. All of them share the one
 * CacheDataSource.Factory and Executor passed in at construction.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.DownloaderFactory
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import java.util.concurrent.Executor

internal class CacheDownloaderFactory(
    private val cacheDataSourceFactory: CacheDataSource.Factory,
    private val executor: Executor,
) : DownloaderFactory {

    /**
     * Built on first DASH request only, then reused for later ones.
     */
    private val dashDownloaderFactory: DashDownloader.Factory by lazy {
        DashDownloader.Factory(cacheDataSourceFactory)
            .setExecutor(executor)
    }
    private val hlsDownloaderFactory: HlsDownloader.Factory by lazy {
        HlsDownloader.Factory(cacheDataSourceFactory)
            .setExecutor(executor)
    }

    override fun createDownloader(request: DownloadRequest): Downloader {
        when (val type = Util.inferContentTypeForUriAndMimeType(request.uri, request.mimeType)) {
            // A missing time range means start at zero with no duration limit, so the whole stream
            // is fetched; both values are set on every call because the factory instance is
            // shared.
            C.CONTENT_TYPE_DASH -> return dashDownloaderFactory
                .setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
                .setDurationUs(request.timeRange?.durationUs ?: C.TIME_UNSET)
                .create(createMediaItem(request, true))
            C.CONTENT_TYPE_HLS -> return hlsDownloaderFactory
                .setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
                .setDurationUs(request.timeRange?.durationUs ?: C.TIME_UNSET)
                .create(createMediaItem(request, true))
            // Progressive downloads are bounded by byte range instead; no range gives offset zero
            // and an unset length, reading to the end, and stream keys are left off.
            C.CONTENT_TYPE_OTHER -> return ProgressiveDownloader(
                createMediaItem(request, false),
                cacheDataSourceFactory,
                executor,
                request.byteRange?.offset ?: 0,
                request.byteRange?.length ?: C.LENGTH_UNSET.toLong(),
            )
            else -> throw IllegalArgumentException("Unsupported type: $type")
        }
    }

    private companion object {
        private fun createMediaItem(request: DownloadRequest, addStreamKeys: Boolean): MediaItem {
            return MediaItem.Builder().apply {
                setUri(request.uri)
                if (addStreamKeys) {
                    setStreamKeys(request.streamKeys)
                }
                // The request's custom cache key is carried over so the media item is cached under
                // it.
                setCustomCacheKey(request.customCacheKey)
            }.build()
        }
    }
}
