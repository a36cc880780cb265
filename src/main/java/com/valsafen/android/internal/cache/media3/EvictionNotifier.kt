/*
 * Reports eviction from inside a coroutine by sending the EVICTED status to a caching events
 * listener.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.cache.SourceCacher
import kotlinx.coroutines.CoroutineScope

internal class EvictionNotifier(private val listener: SourceCacher.EventsListener) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.onStateChange(CachingTaskStatus.EVICTED)
    }
}
