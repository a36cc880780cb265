package com.valsafen.android.api.error

/**
 * An error while getting or using a DRM licence.
 */
class ContentProtectionException(code: ErrorCode, message: String, cause: Throwable?) :
    ValsaFenException(code, message, cause)
