/*
 * A track event carrying the audio media track concerned, typed by AudioQuality so its qualities
 * are audio qualities.
 */
package com.valsafen.android.api.event.track.mediatrack.audio

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

interface ChangeEvent : TrackEvent<ChangeEvent> {
    val track: MediaTrack<AudioQuality>
}
