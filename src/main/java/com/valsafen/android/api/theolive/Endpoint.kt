package com.valsafen.android.api.theolive

/**
 * Represents the endpoint details.
 */
data class Endpoint constructor(
    val hespSrc: String?,
    val millicastSrc: EndpointMillicastSource?,
    val hlsSrc: String?,
    val hlsMpegTsSrc: String?,
    val adSrc: String?,
    val daiAssetKey: String?,
    /**
     * The CDN which serves this endpoint.
     */
    val cdn: String?,
    /**
     * The weight.
     */
    val weight: Int,
    /**
     * The priority.
     */
    val priority: Int,
    /**
     * The content protection configuration.
     */
    val contentProtection: ContentProtectionConfiguration?,
    /**
     * The provider.
     */
    val provider: String?,
    /**
     * The target latency, which ValsaFen should attempt to maintain.
     */
    var targetLatency: Double?,
)
