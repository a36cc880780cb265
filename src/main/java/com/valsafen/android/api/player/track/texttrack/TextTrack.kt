/*
 * Describes a text track's format, load state, source and cues; mode is the only writable
 * property, so callers switch a track between disabled, hidden and showing through it.
 */
package com.valsafen.android.api.player.track.texttrack

import com.valsafen.android.api.player.track.Track
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCueList

/**
 * A track of subtitles, captions or metadata.
 */
interface TextTrack : Track {
    val inBandMetadataTrackDispatchType: String?
    val readyState: TextTrackReadyState
    val type: TextTrackType
    val source: String?
    val isForced: Boolean
    val captionChannel: Int?
    var mode: TextTrackMode
    val cues: TextTrackCueList
    val activeCues: TextTrackCueList
}
