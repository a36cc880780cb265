/*
 * A player event pairing the playback position with the volume as a double.
 */
package com.valsafen.android.api.event.player

interface VolumeChangeEvent : PlayerEvent<VolumeChangeEvent> {
    val currentTime: Double
    val volume: Double
}
