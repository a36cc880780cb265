/*
 * Wraps a CachingProgress as a CACHING_TASK_PROGRESS event with the date its creator gives;
 * percentageCached is a getter that forwards to the progress object on each read.
 */
package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.internal.cache.CachingProgress
import com.valsafen.android.internal.event.cache.CacheEventBase
import java.util.Date
import com.valsafen.android.api.event.cache.task.CachingTaskProgressEvent as ProgressEvent

/** A caching task's progress; the progress is the task's own, so it shows later changes too. */
class CachingTaskProgressEvent(date: Date, val progress: CachingProgress) :
    CacheEventBase<ProgressEvent>(CachingTaskEventTypes.CACHING_TASK_PROGRESS, date), ProgressEvent {
    override val percentageCached: Double
        get() = progress.percentageCached
}
