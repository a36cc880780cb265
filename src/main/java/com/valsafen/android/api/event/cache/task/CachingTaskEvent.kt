package com.valsafen.android.api.event.cache.task

import com.valsafen.android.api.event.cache.CacheEvent

/**
 * An event of one caching task.
 */
interface CachingTaskEvent<E> : CacheEvent<E>
