/*
 * Holds the keys of CachingTaskList. AddTaskEvent and RemoveTaskEvent extend CacheEvent, not
 * CachingTaskEvent, so these keys can be added on the list but not on a single task.
 */
package com.valsafen.android.api.event.cache.tasklist

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the caching task list events.
 */
object CachingTaskListEventTypes {
    @JvmField
    val ADD_TASK: EventType<AddTaskEvent> = EventTypeImpl("addtask")

    @JvmField
    val REMOVE_TASK: EventType<RemoveTaskEvent> = EventTypeImpl("removetask")

}
