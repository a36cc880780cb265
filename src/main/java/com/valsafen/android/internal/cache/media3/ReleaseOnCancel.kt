/*
 * Releases a DownloadHelper when called; prepareAsync registers it as its cancellation handler.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper

internal class ReleaseOnCancel(private val helper: DownloadHelper) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        helper.release()
    }
}
