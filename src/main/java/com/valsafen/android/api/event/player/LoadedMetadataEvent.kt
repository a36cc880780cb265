/*
 * Player event keyed by PlayerEventTypes.LOADEDMETADATA, carrying the position at that moment.
 */
package com.valsafen.android.api.event.player

interface LoadedMetadataEvent : PlayerEvent<LoadedMetadataEvent> {
    /** The playback position, in seconds. */
    val currentTime: Double
}
