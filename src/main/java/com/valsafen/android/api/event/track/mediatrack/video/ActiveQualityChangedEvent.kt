/*
 * A track event carrying the active video quality, which is nullable.
 */
package com.valsafen.android.api.event.track.mediatrack.video

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

interface ActiveQualityChangedEvent : TrackEvent<ActiveQualityChangedEvent> {
    val quality: VideoQuality?
}
