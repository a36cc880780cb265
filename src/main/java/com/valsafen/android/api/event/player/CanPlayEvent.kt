/*
 * Player event keyed by PlayerEventTypes.CANPLAY, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface CanPlayEvent : PlayerEvent<CanPlayEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
