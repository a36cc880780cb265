/*
 * A track event carrying a non-null cue and the non-null text track it is reported for.
 */
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue

interface ExitCueEvent : TrackEvent<ExitCueEvent> {
    val cue: TextTrackCue
    val track: TextTrack
}
