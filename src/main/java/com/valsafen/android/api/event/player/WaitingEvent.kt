/*
 * A player event whose sole field is the playback position in seconds.
 */
package com.valsafen.android.api.event.player

interface WaitingEvent : PlayerEvent<WaitingEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
