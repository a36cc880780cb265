/*
 * Carries the optional WebRTC playout delay given to a TheoLive source.
 */
package com.valsafen.android.api.theolive

data class WebRTCOptions(
    val playoutDelayMs: PlayoutDelay?
)
