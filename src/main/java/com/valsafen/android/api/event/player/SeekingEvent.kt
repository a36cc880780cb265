/*
 * A player event carrying just the playback position, in seconds.
 */
package com.valsafen.android.api.event.player

interface SeekingEvent : PlayerEvent<SeekingEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
