/*
 * A track list event whose track field holds a TextTrack.
 */
package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack

interface AddTrackEvent : TrackListEvent<AddTrackEvent, TextTrack>
