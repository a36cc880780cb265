/*
 * Task event carrying the non-null status the task has moved to.
 */
package com.valsafen.android.api.event.cache.task

import com.valsafen.android.api.cache.CachingTaskStatus

/** The task's status changed. */
interface CachingTaskStateChangeEvent : CachingTaskEvent<CachingTaskStateChangeEvent> {
    val status: CachingTaskStatus
}
