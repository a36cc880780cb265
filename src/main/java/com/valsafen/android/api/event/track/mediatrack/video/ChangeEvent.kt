/*
 * A track event carrying the video media track concerned, typed by VideoQuality so its qualities
 * are video qualities.
 */
package com.valsafen.android.api.event.track.mediatrack.video

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

interface ChangeEvent : TrackEvent<ChangeEvent> {
    val track: MediaTrack<VideoQuality>
}
