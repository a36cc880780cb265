/*
 * Tells the listener that offline license creation has started, as a callable object.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

internal class StartLicenseCreationNotifier(
    private val listener: SourceCacher.EventsListener
) {
    operator fun invoke() {
        listener.onStartOfflineLicenseCreation()
    }
}
