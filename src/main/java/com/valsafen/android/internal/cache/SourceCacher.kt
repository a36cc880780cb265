/*
 * Defines the contract between a caching task and the downloader of one source. The task calls
 * init first with its id, source and parameters, registers one EventsListener, and then drives
 * downloading, deletion and licence renewal. The cacher calls back on progress, status changes,
 * errors and offline licence work. The task reads sizes, cached ranges and fractions from the
 * cacher's properties.
 */
package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.timerange.TimeRanges
import java.util.UUID

/**
 * Downloads one source of a caching task and reports its state, progress and offline licence to
 * the task.
 */
internal interface SourceCacher {
    val bytes: Double
    val bytesCached: Double
    val cached: TimeRanges
    val duration: Double
    val percentageCached: Double
    val secondsCached: Double

    fun init(id: String, source: SourceDescription, parameters: CachingParameters)

    fun setEventsListener(eventsListener: EventsListener)

    fun start()

    fun pause()

    fun removeAll()

    fun removeFiles()

    /**
     * Receives null from LicenseHandler's no-argument renew.
     */
    fun renew(drmConfiguration: DRMConfiguration?)

    interface EventsListener {
        fun onError(error: CachingTaskError)

        fun onFinishOfflineLicenseCreation()

        fun onOfflineLicenseEvent(keys: List<UUID>, error: CachingTaskError?, isLicenseRenewal: Boolean)

        fun onProgress()

        fun onStartOfflineLicenseCreation()

        fun onStateChange(status: CachingTaskStatus)
    }
}
