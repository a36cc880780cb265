/*
 * Turns any uncaught coroutine failure from a Media3SourceCacher scope into a CachingTaskError. It
 * then reports that error to the cacher's events listener on the main thread.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.error.ErrorCode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CacheExceptionHandler(private val cacher: Media3SourceCacher) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // An existing CachingTaskError passes through unchanged. Any other throwable is wrapped as
        // CACHE_SOURCE_ERROR, and its message falls back to a fixed text when null.
        val theoError = if (exception is CachingTaskError) {
            exception
        } else {
            CachingTaskError(ErrorCode.CACHE_SOURCE_ERROR, exception.message
                ?: "An error occurred while caching.", exception)
        }

        // With no listener set the error is dropped, since nothing else observes it here.
        cacher.eventsListener?.let {
            cacher.scope.launch(Dispatchers.Main) {
                it.onError(theoError)
            }
        }
    }
}
