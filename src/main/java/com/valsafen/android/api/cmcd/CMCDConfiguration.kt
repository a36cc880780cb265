package com.valsafen.android.api.cmcd

/**
 * CMCD configuration that can be added to player
 *
 * During construction of [ValsaFen][com.valsafen.android.api.player.Player], the player has to know which player specific information should be sent to the CMCD service.
 * This information can include a session identifier, which would be the same across multiple players (for multiview playback),
 * a user identifier that should be the same across multiple players from the same user and even a specific endpoint to send the CMCD data to.
 *
 * This class contains all the information that should be added to every CMCD request.
 */
data class CMCDConfiguration(
    /**
     * Optional identifier of the ValsaFen session.
     * Can be used to identify ValsaFen instances in multiview scenarios.
     * Will be added to every CMCD request
     */
    val externalSessionId: String? = null,
    /**
     * Identifier that is persistent across multiple sessions for a single user.
     * Will be added to every CMCD request
     */
    val userId: String? = null,
    /**
     * Indicates if CMCD is responsible for reporting the CDN the client is currently using (client -  CDN round trip).
     * Defaults to '`false`'.
     * Will be added to every CMCD request
     */
    val requestMode: Boolean? = false,
    /**
     * A list of endpoints to which the ValsaFen should send CMCD reports
     */
    val eventEndpoints: List<CMCDEndpointConfiguration>? = null
)
