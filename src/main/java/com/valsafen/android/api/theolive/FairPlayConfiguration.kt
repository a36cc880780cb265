package com.valsafen.android.api.theolive

/**
 * Represents THEO Live's FairPlay content protection configuration.
 */
data class FairPlayConfiguration constructor(
    /**
     * The FairPlay license URL.
     */
    val licenseUrl: String?,
    /**
     * The FairPlay certificate URL.
     */
    val certificateUrl: String?,
)
