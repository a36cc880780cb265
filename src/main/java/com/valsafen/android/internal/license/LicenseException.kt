/*
 * Carries a license failure as a ValsaFenException, pairing an ErrorCode with a fixed user-facing
 * message and, when available, the license that failed. Callers pick the message by passing the
 * error code to the builder.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException

/**
 * license is null when the JSON could not be parsed at all.
 */
internal class LicenseException(
    errorCode: ErrorCode, reason: String, val license: LicenseData?,
) : ValsaFenException(errorCode, reason) {
    companion object {
        const val INVALID_LICENSE_ERROR = "The license for this player is invalid."
        const val EXPIRED_LICENSE_ERROR = "The usage license for this video player has expired."
        const val INVALID_LICENSE_FEATURE_ERROR =
            "The current feature is incompatible with the license for this player."
        const val INVALID_SOURCE_ERROR =
            "The provided video source is incompatible with the license for this player."
        const val DECODE_ERROR = "The provided license could not be decoded correctly."

        /**
         * Only LICENSE_INVALID_SOURCE, LICENSE_EXPIRED and LICENSE_INVALID_FEATURE get specific
         * messages. Every other code, including LICENSE_ERROR, gets the generic invalid-license
         * message.
         */
        fun buildFromErrorCode(errorCode: ErrorCode, license: LicenseData?): LicenseException {
            if (errorCode == ErrorCode.LICENSE_INVALID_SOURCE) {
                return LicenseException(errorCode, INVALID_SOURCE_ERROR, license)
            } else if (errorCode == ErrorCode.LICENSE_EXPIRED) {
                return LicenseException(errorCode, EXPIRED_LICENSE_ERROR, license)
            } else if (errorCode == ErrorCode.LICENSE_INVALID_FEATURE) {
                return LicenseException(errorCode, INVALID_LICENSE_FEATURE_ERROR, license)
            } else {
                return LicenseException(errorCode, INVALID_LICENSE_ERROR, license)
            }
        }
    }
}
