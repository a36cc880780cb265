package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.Request

/**
 * Outcome of a license request callback: either a request to send onward or a license already
 * supplied as bytes.
 */
internal sealed class LicenseResult {
    internal class LicenseRequestResult(val request: Request) : LicenseResult()
    internal class LicenseResponseResult(val response: ByteArray) : LicenseResult()
}
