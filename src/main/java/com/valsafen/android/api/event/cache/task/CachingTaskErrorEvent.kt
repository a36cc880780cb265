/*
 * Task event carrying the non-null CachingTaskError behind the failure.
 */
package com.valsafen.android.api.event.cache.task

import com.valsafen.android.api.cache.CachingTaskError

/** The task failed; its status is ERROR. */
interface CachingTaskErrorEvent : CachingTaskEvent<CachingTaskErrorEvent> {
    val error: CachingTaskError
}
