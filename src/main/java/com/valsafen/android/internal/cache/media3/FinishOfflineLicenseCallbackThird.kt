/*
 * Callable wrapper that forwards a single finished-license-creation signal to the given listener.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

internal class FinishOfflineLicenseCallbackThird(
    private val listener: SourceCacher.EventsListener
) {
    operator fun invoke() {
        listener.onFinishOfflineLicenseCreation()
    }
}
