/*
 * Player event keyed by PlayerEventTypes.PAUSE, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface PauseEvent : PlayerEvent<PauseEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
