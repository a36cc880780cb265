/*
 * The common shape of every text track cue: a string id and a numeric uid, the seconds it is
 * active, optional JSON content and its track.
 */
package com.valsafen.android.api.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.TextTrack
import org.json.JSONObject

/**
 * A timed piece of a text track, active from [startTime] to [endTime] (seconds).
 */
interface TextTrackCue {
    val id: String
    /** Unique within the player. */
    val uid: Long
    val startTime: Double
    val endTime: Double
    val content: JSONObject?
    val track: TextTrack?
}
