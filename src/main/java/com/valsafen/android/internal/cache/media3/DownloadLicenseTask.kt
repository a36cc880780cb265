/*
 * Downloads an offline DRM license for one format through an OfflineLicenseHelper built from the
 * cacher's DRM session manager, returning the new key set id.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.common.Format
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import com.valsafen.android.api.source.drm.DRMConfiguration

internal class DownloadLicenseTask(
    private val cacher: Media3SourceCacher,
    private val drmConfiguration: DRMConfiguration,
    private val format: Format
) {
    operator fun invoke(): ByteArray {
        val licenseHelper = OfflineLicenseHelper(
            cacher.drmSessionManagerProvider.build(drmConfiguration),
            DrmSessionEventListener.EventDispatcher()
        )
        try {
            // Any license already held under the stored key set id is released first.
            cacher.offlineKeySetId?.let {
                licenseHelper.releaseOrRemoveLicense(it)
            }
            return licenseHelper.downloadLicense(format)
        } finally {
            // Runs even when the download throws, so the helper is always released.
            licenseHelper.release()
        }
    }
}
