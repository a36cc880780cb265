/*
 * Runs the owning cacher's updateProgressLoop as the body of a coroutine, suspending until that
 * call returns.
 */
package com.valsafen.android.internal.cache.media3

import kotlinx.coroutines.CoroutineScope

internal class ProgressLoopRunner(private val owner: Media3SourceCacher) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.updateProgressLoop()
    }
}
