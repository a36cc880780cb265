package com.valsafen.android.api.theolive

/**
 * Represents THEO Live's DRM content protection configuration.
 */
data class KeySystemConfiguration constructor(
    /**
     * The Widevine/Playready license URL.
     */
    val licenseUrl: String?,
)
