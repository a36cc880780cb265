/*
 * Tracks the download of one source. start, pause and remove drive it. Its byte, second and
 * percentage counters and its status report progress, and the same changes are also sent through
 * the task's own events.
 */
package com.valsafen.android.api.cache

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.cache.task.CachingTaskEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges

/**
 * The download of one source for offline play.
 */
interface CachingTask : EventDispatcher<CachingTaskEvent<*>> {
    val id: String
    val source: SourceDescription
    val parameters: CachingParameters
    val error: CachingTaskError?
    val bytes: Long
    val bytesCached: Long
    val cached: TimeRanges
    /** Seconds. */
    val duration: Double
    val percentageCached: Double
    val secondsCached: Double
    /**
     * Every change is sent as a state change event that carries the new status.
     */
    val status: CachingTaskStatus
    val statusNotificationId: Int?
    val progressNotificationId: Int?

    fun license(): CachingTaskLicense

    fun start()

    fun pause()

    fun remove()
}
