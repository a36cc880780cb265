/*
 * A track list event whose track field holds the removed media track, typed with VideoQuality.
 */
package com.valsafen.android.api.event.track.mediatrack.video.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

interface RemoveTrackEvent : TrackListEvent<RemoveTrackEvent, MediaTrack<VideoQuality>>
