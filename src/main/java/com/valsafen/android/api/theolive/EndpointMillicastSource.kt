package com.valsafen.android.api.theolive

/**
 * Represents the THEO Live Millicast source.
 */
data class EndpointMillicastSource constructor(
    /**
     * The THEO Live Millicast stream name.
     */
    val name: String,
    /**
     * The THEO Live Millicast Account ID.
     */
    val accountId: String,
    /**
     * The THEO Live Millicast subscriber token.
     */
    val subscriberToken: String?,
    /**
     * The THEO Live Millicast director URL.
     */
    val directorUrl: String?,
    /**
     * The THEO Live Millicast WebRTC options.
     */
    val webrtc: WebRTCOptions?,
)
