package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.timerange.TimeRangesImpl
import java.io.Serializable

/**
 * What a caching task has downloaded so far, kept with the task's record: sizes in bytes (-1 while
 * the total is unknown), the cached time ranges, the duration in seconds, the cached fraction
 * (0..1) and seconds, and the status.
 */
class CachingProgress @JvmOverloads constructor(
    var bytes: Long = -1,
    var bytesCached: Long = 0,
    var cached: TimeRangesImpl = TimeRangesImpl.empty(),
    var duration: Double = -1.0,
    var percentageCached: Double = 0.0,
    var secondsCached: Double = 0.0,
    var status: CachingTaskStatus = CachingTaskStatus.IDLE,
) : Serializable
