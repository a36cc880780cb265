/*
 * Bridges LicenseResponseCallback into the coroutine suspended by runWithLicenseResponseCallback,
 * resuming it with the license bytes or throwing the given error there.
 */
package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResumingResponseCallback(
    private val continuation: Continuation<ByteArray>
) : LicenseResponseCallback {
    override fun respond(license: ByteArray) {
        continuation.resume(license)
    }

    override fun error(exception: Throwable) {
        continuation.resumeWithException(exception)
    }
}
