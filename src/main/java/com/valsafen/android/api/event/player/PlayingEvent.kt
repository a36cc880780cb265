/*
 * A player event that carries only the playback position, in seconds.
 */
package com.valsafen.android.api.event.player

interface PlayingEvent : PlayerEvent<PlayingEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
