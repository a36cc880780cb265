/*
 * Wraps an emsg EventMessage as a cue, converting its Duration times to seconds for BaseCue. The
 * JSON content records the id, times, scheme URI, value, emsg id and the raw message bytes as a
 * JSONArray. messageData exposes the same payload decoded as UTF-8 text, and scheme exposes the
 * scheme URI.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import androidx.media3.extractor.metadata.emsg.EventMessage
import com.valsafen.android.internal.player.track.TrackUids
import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit

internal class EmsgCue(
        id: String,
        uid: Long = TrackUids.nextCueUid(),
        startTime: Duration,
        endTime: Duration,
        event: EventMessage
) : BaseCue(id, uid, startTime.toDouble(DurationUnit.SECONDS), endTime.toDouble(DurationUnit.SECONDS), JSONObject(mapOf(
        "id" to id,
        "startTime" to startTime.toDouble(DurationUnit.SECONDS),
        "endTime" to endTime.toDouble(DurationUnit.SECONDS),
        "schemeIDURI" to event.schemeIdUri,
        "value" to event.value,
        "emsgID" to event.id,
        "content" to JSONArray(event.messageData)
))) {
    val messageData = String(event.messageData, Charsets.UTF_8)
    val scheme: String = event.schemeIdUri
}
