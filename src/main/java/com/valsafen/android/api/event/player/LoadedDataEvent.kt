/*
 * Player event keyed by PlayerEventTypes.LOADEDDATA, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface LoadedDataEvent : PlayerEvent<LoadedDataEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
