package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

internal class OfflineLicenseEventNotifier(
    private val listener: SourceCacher.EventsListener,
    private val keyIds: List<String>,
    private val isLicenseRenewal: Boolean
) {
    operator fun invoke() {
        // Reports a successful license event; the null error marks success.
        listener.onOfflineLicenseEvent(keyIds, null, isLicenseRenewal)
    }
}
