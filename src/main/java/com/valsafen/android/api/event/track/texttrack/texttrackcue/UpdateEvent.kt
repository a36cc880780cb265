/*
 * A cue event that declares nothing beyond the inherited cue.
 */
package com.valsafen.android.api.event.track.texttrack.texttrackcue

interface UpdateEvent : TextTrackCueEvent<UpdateEvent>
