/*
 * Reports a failed offline license creation to the listener as a content protection caching error
 * with an empty key id list, passing the renewal flag through.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.drm.DrmSession
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.internal.cache.SourceCacher

internal class LicenseCreationErrorNotifier(
    private val listener: SourceCacher.EventsListener,
    private val exception: DrmSession.DrmSessionException,
    private val isLicenseRenewal: Boolean
) {
    operator fun invoke() {
        // When the DRM exception carries no message, a fixed fallback text is used while the
        // exception itself is still attached as the cause.
        listener.onOfflineLicenseEvent(
            emptyList(),
            CachingTaskError(
                ErrorCode.CACHE_CONTENT_PROTECTION_ERROR,
                exception.message ?: "Error while creating offline license",
                exception
            ),
            isLicenseRenewal
        )
    }
}
