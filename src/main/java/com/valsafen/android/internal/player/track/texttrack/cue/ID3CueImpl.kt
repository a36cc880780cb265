/*
 * Builds a cue that carries an ID3 frame. Its JSON content holds the id, the start and end times,
 * and the frame serialized through GsonProvider and reparsed as a JSONObject, which BaseCue then
 * uses for equality and hashing.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.id3.ID3Cue
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.util.gson.GsonProvider
import org.json.JSONObject

internal class ID3CueImpl(
    id: String,
    uid: Long = TrackUids.nextCueUid(),
    startTime: Double,
    endTime: Double,
    override val frame: ID3Frame
) : BaseCue(
    id = id,
    uid = uid,
    startTime = startTime,
    endTime = endTime,
    content = JSONObject(mapOf(
        "id" to id,
        "startTime" to startTime,
        "endTime" to endTime,
        "content" to JSONObject(GsonProvider.toJson(frame))
    ))
), ID3Cue
