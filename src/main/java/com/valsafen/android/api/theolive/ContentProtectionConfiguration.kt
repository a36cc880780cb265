package com.valsafen.android.api.theolive

/**
 * Represents the content protection configuration.
 */
data class ContentProtectionConfiguration constructor(
    val integration: String?,
    val widevine: KeySystemConfiguration?,
    val playready: KeySystemConfiguration?,
    val fairplay: FairPlayConfiguration?,
)
