/*
 * Turns the DownloadHelper preparation callbacks into the outcome of the suspended call that
 * prepareAsync waits on.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation

internal class PrepareCallback(
    private val continuation: CancellableContinuation<Boolean>
) : DownloadHelper.Callback {
    override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
        // Resumes the waiting coroutine with the flag, which prepareAsync then returns as its
        // result.
        continuation.resumeWith(Result.success(tracksInfoAvailable))
    }

    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        // A failure result makes the waiting prepareAsync call throw this IOException.
        continuation.resumeWith(Result.failure(e))
    }
}
