package com.valsafen.android.api.cmcd

/**
 * These properties will override the properties defined in [CMCDConfiguration] for a specific source
 */
data class CMCDSourceConfiguration(
    /**
     * Identifier of the ValsaFen session.
     * Can be used for single-view playback or to identify the primary screen in multiview scenarios.
     * Will be added to every CMCD request
     */
    val sessionId: String? = null,
    /**
     * Optional identifier of a secondary ValsaFen instance.
     * Would be the same as sessionId on the secondary screen (for multiview playback), allowing a CDN provider or CMCD service to link the primary and secondary screens
     * Will be added to every CMCD request
     */
    val externalSessionId: String? = null,
    /**
     * Identifier that is persistent across multiple sessions for a single user.
     * Will be added to every CMCD request
     */
    val userId: String? = null,
    /**
     * Indicates if CMCD is responsible for reporting the CDN the client is currently using (client - CDN round trip).
     * Will be added to every CMCD request
     */
    val requestMode: Boolean? = null,
    /**
     * A list of endpoints to which the ValsaFen should send CMCD reports
     */
    val eventEndpoints: List<CMCDEndpointConfiguration>? = null
)
