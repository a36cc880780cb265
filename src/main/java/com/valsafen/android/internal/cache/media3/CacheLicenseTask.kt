/*
 * Waits for the cacher's preparation to finish, then fetches an offline license only when renewing
 * or when no offline key set id is stored yet.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.source.drm.DRMConfiguration

internal class CacheLicenseTask(
    private val cacher: Media3SourceCacher,
    private val isLicenseRenewal: Boolean,
    private val drmConfiguration: DRMConfiguration,
) {
    suspend operator fun invoke() {
        cacher.prepareJob.await()
        if (isLicenseRenewal || (cacher.offlineKeySetId == null)) {
            cacher.cacheLicenseInternal(drmConfiguration, isLicenseRenewal)
        }
    }
}
