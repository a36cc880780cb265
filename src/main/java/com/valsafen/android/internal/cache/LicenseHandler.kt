/*
 * Forwards licence renewals to its caching task; the no-argument renew passes null as the DRM
 * configuration.
 */
package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingTaskLicense
import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * The licence of a caching task: a renewal goes to the task, which fetches it through its cacher.
 */
internal class LicenseHandler(private val task: CachingTaskImpl) : CachingTaskLicense {
    override fun renew() = task.renew(null)

    override fun renew(drmConfiguration: DRMConfiguration) = task.renew(drmConfiguration)
}
