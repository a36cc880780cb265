/*
 * Turns one decoded timecode into a text cue, so timecode samples can sit on a text track like any
 * other cue.
 */
package com.valsafen.android.internal.track

import com.valsafen.android.internal.player.track.TrackUids.nextCueUid
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.text.TimeCode
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import org.json.JSONObject

/**
 * Start and end both take the presentation time in seconds, so each cue spans zero length, and its
 * payload holds the four timecode parts.
 */
@OptIn(ExperimentalTime::class)
internal class TextCue(
    startTime: Duration,
    timeCode: TimeCode,
): BaseCue("", nextCueUid(), startTime.toDouble(DurationUnit.SECONDS), startTime.toDouble(DurationUnit.SECONDS), JSONObject(mapOf(
    "hours" to timeCode.hours,
    "minutes" to timeCode.minutes,
    "seconds" to timeCode.seconds,
    "frames" to timeCode.frames,
)))
