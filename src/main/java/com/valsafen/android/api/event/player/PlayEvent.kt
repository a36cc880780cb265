/*
 * Player event keyed by PlayerEventTypes.PLAY, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface PlayEvent : PlayerEvent<PlayEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
