package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridge [DownloadHelper] callbacks into a Kotlin suspend function.
 *
 * Returns whether track information is available. The helper is released if the coroutine is cancelled.
 */
internal suspend fun DownloadHelper.prepareAsync(): Boolean {
    // Preparation starts before the cancellation handler is registered, so the handler covers any
    // cancellation that follows.
    return suspendCancellableCoroutine { continuation ->
        prepare(PrepareCallback(continuation))
        // Releases the helper on cancellation; on normal completion the caller keeps ownership.
        continuation.invokeOnCancellation(ReleaseOnCancel(this))
    }
}
