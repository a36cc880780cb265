/*
 * Each operation builds its own OfflineLicenseHelper from the source's licence server URL and
 * releases it when done. downloadLicense stores the returned key set id as Base64 text under the
 * content URI. getStoredKeySetId decodes it back for releaseLicense, which releases it at the
 * server and then drops the entry. releaseAllLicenses repeats that for every stored URI and then
 * empties the store.
 */
package com.brentvatne.exoplayer

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import com.brentvatne.common.api.DRMProps

/**
 * Offline Widevine licences of cached sources: fetches a persistent licence from the source's
 * licence server, keeps its key set id per URI (SharedPreferences), and releases it again.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class OfflineDrmLicenseManager(context: Context) {
    /**
     * Maps each URI to its key set id, Base64-encoded with NO_WRAP so the value is one line.
     */
    private val keySetIds = context.getSharedPreferences("RNVOfflineDrmLicenses", Context.MODE_PRIVATE)

    /**
     * Fetches an offline licence for the DRM init data of [format] and stores its key set id under
     * [uri]. Returns the key set id, or null when no licence could be had.
     */
    fun downloadLicense(
        uri: String,
        drm: DRMProps,
        httpDataSourceFactory: HttpDataSource.Factory,
        format: Format,
    ): ByteArray? =
        try {
            // Any exception in the fetch or the store is logged and yields null rather than
            // propagating.
            val keySetId = withHelper(drm, httpDataSourceFactory) { it.downloadLicense(format) }
            keySetIds.edit().putString(uri, Base64.encodeToString(keySetId, Base64.NO_WRAP)).apply()
            keySetId
        } catch (e: Exception) {
            Log.e(TAG, "downloadLicense: ${e.message}", e)
            null
        }

    /** Releases the licence stored for [uri] at the licence server, then forgets it. */
    fun releaseLicense(uri: String, drm: DRMProps, httpDataSourceFactory: HttpDataSource.Factory) {
        val keySetId = getStoredKeySetId(uri) ?: return
        // Unlike downloadLicense, nothing is caught here: a release that throws does so before
        // remove, so the id stays stored.
        withHelper(drm, httpDataSourceFactory) { it.releaseLicense(keySetId) }
        keySetIds.edit().remove(uri).apply()
    }

    /**
     * Releases every stored licence, each with [drm] or else the DRM metadata stored for its URI,
     * and forgets them all.
     */
    fun releaseAllLicenses(drm: DRMProps?, httpDataSourceFactory: HttpDataSource.Factory) {
        // A release that throws leaves the loop before clear(), so those ids stay stored. URIs for
        // which neither source gives props are skipped here but still dropped by clear().
        for (uri in keySetIds.all.keys) {
            val props = drm ?: RNVDownloadIndex.getDrmMetadata(uri)
            if (props != null) releaseLicense(uri, props, httpDataSourceFactory)
        }
        keySetIds.edit().clear().apply()
    }

    fun getStoredKeySetId(uri: String): ByteArray? =
        keySetIds.getString(uri, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    private fun <T> withHelper(
        drm: DRMProps,
        httpDataSourceFactory: HttpDataSource.Factory,
        action: (OfflineLicenseHelper) -> T,
    ): T {
        val helper = OfflineLicenseHelper.newWidevineInstance(
            drm.drmLicenseServer ?: "",
            httpDataSourceFactory,
            DrmSessionEventListener.EventDispatcher(),
        )
        // finally releases the helper even when the action throws, so no helper outlives its one
        // call.
        try {
            return action(helper)
        } finally {
            helper.release()
        }
    }

    private companion object {
        const val TAG = "OfflineDrmLicenseManager"
    }
}
