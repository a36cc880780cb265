/*
 * A track list event whose track field holds a media track typed with AudioQuality.
 */
package com.valsafen.android.api.event.track.mediatrack.audio.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

interface AddTrackEvent : TrackListEvent<AddTrackEvent, MediaTrack<AudioQuality>>
