/*
 * Holds the three keys that a CachingTask accepts listeners under.
 */
package com.valsafen.android.api.event.cache.task

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the events of a caching task.
 */
object CachingTaskEventTypes {
    /**
     * Shares the name "error" with ChromecastEventTypes.ERROR, but the type parameter stops either
     * key from being added on the other's dispatcher.
     */
    @JvmField
    val CACHING_TASK_ERROR: EventType<CachingTaskErrorEvent> = EventTypeImpl("error")

    @JvmField
    val CACHING_TASK_PROGRESS: EventType<CachingTaskProgressEvent> = EventTypeImpl("progress")

    @JvmField
    val CACHING_TASK_STATE_CHANGE: EventType<CachingTaskStateChangeEvent> = EventTypeImpl("statechange")
}
