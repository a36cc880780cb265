/*
 * Player event keyed by PlayerEventTypes.CANPLAYTHROUGH, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface CanPlayThroughEvent : PlayerEvent<CanPlayThroughEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
