/*
 * A player event whose only field is the playback position in seconds.
 */
package com.valsafen.android.api.event.player

interface SeekedEvent : PlayerEvent<SeekedEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
