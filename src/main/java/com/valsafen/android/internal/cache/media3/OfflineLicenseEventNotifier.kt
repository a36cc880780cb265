/*
 * Reports a successful offline license event to the listener with the obtained key ids, a null
 * error and the renewal flag.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher
import java.util.UUID

internal class OfflineLicenseEventNotifier(
    private val listener: SourceCacher.EventsListener,
    private val keyIds: List<UUID>,
    private val isLicenseRenewal: Boolean
) {
    operator fun invoke() {
        listener.onOfflineLicenseEvent(keyIds, null, isLicenseRenewal)
    }
}
