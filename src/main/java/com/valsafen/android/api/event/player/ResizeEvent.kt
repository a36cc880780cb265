/*
 * A player event pairing the playback position with an integer width and height.
 */
package com.valsafen.android.api.event.player

interface ResizeEvent : PlayerEvent<ResizeEvent> {
    val currentTime: Double
    val width: Int
    val height: Int
}
