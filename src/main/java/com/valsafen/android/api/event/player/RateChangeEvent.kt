/*
 * A player event pairing the playback position with the playback rate.
 */
package com.valsafen.android.api.event.player

interface RateChangeEvent : PlayerEvent<RateChangeEvent> {
    val currentTime: Double
    val playbackRate: Double
}
