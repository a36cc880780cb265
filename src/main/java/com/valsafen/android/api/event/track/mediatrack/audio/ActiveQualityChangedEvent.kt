/*
 * A track event carrying the active audio quality, which is nullable.
 */
package com.valsafen.android.api.event.track.mediatrack.audio

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

interface ActiveQualityChangedEvent : TrackEvent<ActiveQualityChangedEvent> {
    val quality: AudioQuality?
}
