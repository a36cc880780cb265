/*
 * Player event keyed by PlayerEventTypes.ENDED, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface EndedEvent : PlayerEvent<EndedEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
