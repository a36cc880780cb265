/*
 * Wraps a media3 text Cue. Its JSON content stores the id, the times and the cue text, where
 * styled Spanned text is converted to HTML and any other text is taken as a plain string.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import android.text.Spanned
import androidx.core.text.HtmlCompat
import androidx.media3.common.text.Cue
import com.valsafen.android.internal.player.track.TrackUids
import org.json.JSONObject

internal class MediaTextCue(
        id: String,
        uid: Long = TrackUids.nextCueUid(),
        startTime: Double,
        endTime: Double,
        val cue: Cue
) : BaseCue(id, uid, startTime, endTime, JSONObject(mapOf(
        "id" to id,
        "startTime" to startTime,
        "endTime" to endTime,
        "content" to cue.text?.let { text ->
            if (text is Spanned) HtmlCompat.toHtml(text, 0) else text.toString()
        }
)))
