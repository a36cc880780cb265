/*
 * A cue event that adds no fields beyond its cue.
 */
package com.valsafen.android.api.event.track.texttrack.texttrackcue

interface ExitEvent : TextTrackCueEvent<ExitEvent>
