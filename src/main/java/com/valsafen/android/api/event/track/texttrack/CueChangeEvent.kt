/*
 * A track event carrying only the text track, here named textTrack rather than track.
 */
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack

interface CueChangeEvent : TrackEvent<CueChangeEvent> {
    val textTrack: TextTrack
}
