package com.valsafen.android.api.event.cache

import com.valsafen.android.api.event.Event

/**
 * An event of the cache.
 */
interface CacheEvent<E> : Event<E>
