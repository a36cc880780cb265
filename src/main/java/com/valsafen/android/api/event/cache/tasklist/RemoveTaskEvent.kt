/*
 * Task list event carrying the task that was removed.
 */
package com.valsafen.android.api.event.cache.tasklist

import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.event.cache.CacheEvent

interface RemoveTaskEvent : CacheEvent<RemoveTaskEvent> {
    val task: CachingTask
}
