package com.valsafen.android.api.cache

import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * The offline licence of a caching task.
 */
interface CachingTaskLicense {
    /** Fetches the task's offline licence again with the source's DRM configuration. */
    fun renew()

    /** Fetches the task's offline licence again with [drmConfiguration]. */
    fun renew(drmConfiguration: DRMConfiguration)
}
