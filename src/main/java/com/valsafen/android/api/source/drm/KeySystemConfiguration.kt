package com.valsafen.android.api.source.drm

/**
 * Where and how to get the licence of one key system.
 */
open class KeySystemConfiguration @JvmOverloads constructor(
    val licenseAcquisitionURL: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val queryParameters: Map<String, String> = emptyMap(),
    val licenseType: LicenseType? = null,
    val forceSoftwareDecrypt: Boolean = false,
)
