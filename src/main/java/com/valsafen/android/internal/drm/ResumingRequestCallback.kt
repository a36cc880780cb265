/*
 * Bridges LicenseRequestCallback into the coroutine suspended by runWithLicenseRequestCallback.
 * Its request and respond methods resume the coroutine with the matching LicenseResult, and error
 * resumes it with the exception.
 */
package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResumingRequestCallback(
    private val continuation: Continuation<LicenseResult>
) : LicenseRequestCallback {
    override fun request(request: Request) {
        continuation.resume(
            LicenseResult.LicenseRequestResult(request)
        )
    }

    /**
     * Only one of these three calls may happen, because a continuation cannot be resumed twice.
     */
    override fun respond(license: ByteArray) {
        continuation.resume(
            LicenseResult.LicenseResponseResult(license)
        )
    }

    override fun error(exception: Throwable) {
        continuation.resumeWithException(exception)
    }
}
