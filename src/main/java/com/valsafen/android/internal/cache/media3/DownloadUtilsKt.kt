/*
 * Helpers for the download code: lookup of caching tasks by source URL, a scan of a download
 * helper's tracks for DRM init data, and cleanup for offline license helpers.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadHelper

import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList

/**
 * A task matches only through the src of its first source, so tasks with an empty source list
 * never match; all matches are returned in list order.
 */
fun CachingTaskList.filterBySource(src: String): List<CachingTask> = filter { it.source.sources.firstOrNull()?.src == src }

/**
 * Uses the same matching as filterBySource but returns only the first match, or null when there is
 * none.
 */
fun CachingTaskList.findBySource(src: String): CachingTask? = find { it.source.sources.firstOrNull()?.src == src }

/**
 * Returns the first [Format] with a non-null [Format.drmInitData] found in the tracks of the given helper,
 * or null if none is found.
 */
fun getFirstFormatWithDrmInitData(helper: DownloadHelper): Format? {
    // The scan goes period by period, then renderer, track group and format, so a format in an
    // earlier period or renderer is returned before any later one.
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
    return null
}

// Releases the offline license, or removes it directly from the Widevine DRM if releasing fails
fun OfflineLicenseHelper.releaseOrRemoveLicense(keySetId: ByteArray) {
    try {
        releaseLicense(keySetId)
    } catch (e: DrmSession.DrmSessionException) {
        // Only a DrmSessionException from the release request leads here; a separate Widevine
        // framework DRM instance is acquired just to delete the stored key set locally.
        val exoMediaDrm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(C.WIDEVINE_UUID)
        try {
            exoMediaDrm.removeOfflineLicense(keySetId)
        } catch (e: UnsupportedOperationException) {
            // Nothing we can do
        } finally {
            // Runs whether the removal succeeded, was unsupported or threw another exception, so
            // the acquired DRM instance is always released.
            exoMediaDrm.release()
        }
    }
}

inline fun <R> OfflineLicenseHelper.use(block: (OfflineLicenseHelper) -> R): R {
    // Works like Closeable.use: the block's result is returned, and release runs even when the
    // block throws, after which the exception propagates.
    return try {
        block(this)
    } finally {
        release()
    }
}
