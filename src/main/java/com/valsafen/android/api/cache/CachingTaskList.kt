package com.valsafen.android.api.cache

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.cache.CacheEvent

/**
 * The caching tasks of the [Cache]; it dispatches the add and remove task events.
 */
interface CachingTaskList : List<CachingTask>, EventDispatcher<CacheEvent<*>>
