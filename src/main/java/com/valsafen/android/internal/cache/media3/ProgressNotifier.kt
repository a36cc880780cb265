/*
 * Calls a caching events listener's onProgress from inside a coroutine, taking the shape of a
 * coroutine body.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher
import kotlinx.coroutines.CoroutineScope

internal class ProgressNotifier(private val listener: SourceCacher.EventsListener) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.onProgress()
    }
}
