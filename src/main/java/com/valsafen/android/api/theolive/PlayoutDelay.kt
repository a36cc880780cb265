package com.valsafen.android.api.theolive

/**
 * The playout delay of the WebRTC media.
 */
data class PlayoutDelay(
    /**
     * The minimum playout delay the receiver wants to see.
     */
    val minimum: Int,
    /**
     * The max playout delay the receiver is ready to accept.
     */
    val maximum: Int,
)
