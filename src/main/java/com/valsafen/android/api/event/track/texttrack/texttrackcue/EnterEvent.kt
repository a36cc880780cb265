/*
 * A cue event that adds no fields beyond the cue it carries.
 */
package com.valsafen.android.api.event.track.texttrack.texttrackcue

interface EnterEvent : TextTrackCueEvent<EnterEvent>
