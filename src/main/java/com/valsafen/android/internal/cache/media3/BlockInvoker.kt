/*
 * Wraps a block that takes a caching events listener as a suspending function of a coroutine
 * scope, so the block can run as a coroutine body.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher
import kotlinx.coroutines.CoroutineScope

internal class BlockInvoker(
    private val block: (SourceCacher.EventsListener) -> Unit,
    private val listener: SourceCacher.EventsListener
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(listener)
    }
}
