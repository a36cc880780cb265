package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.internal.player.track.TrackUids
import org.json.JSONObject

/**
 * A WebVTT cue; its content holds the cue's text (for thumbnails, the image URL) under "content".
 */
internal class VTTCue(
    id: String,
    startTime: Double,
    endTime: Double,
    content: JSONObject,
) : BaseCue(id, TrackUids.nextCueUid(), startTime, endTime, content)
