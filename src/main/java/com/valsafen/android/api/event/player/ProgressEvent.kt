/*
 * A player event whose only field is the playback position in seconds.
 */
package com.valsafen.android.api.event.player

interface ProgressEvent : PlayerEvent<ProgressEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
