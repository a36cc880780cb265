/*
 * Turns timecode metadata samples into cues on a TIMECODE text track. Each entry passed to
 * onMetadata becomes one zero-length TextCue at its presentation time, and the first cue added
 * moves the track's ready state up to LOADED.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.text.TimeCodeMetadataEntry
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

@OptIn(ExperimentalTime::class)
internal class TimecodeTextTrack(
    player: MediaPlayerImpl,
    trackGroup: Tracks.Group,
) : MetadataTrack<TimeCodeMetadataEntry>(
    player, trackGroup, TextTrackType.TIMECODE
) {

    override fun onMetadata(entry: TimeCodeMetadataEntry, presentationTime: Duration) {
        // The presentation time must be known: an unset time (C.TIME_UNSET read as microseconds)
        // makes check throw IllegalStateException.
        check(presentationTime != C.TIME_UNSET.toDuration(DurationUnit.MICROSECONDS)) // TODO: handle this *gracefully*
        val cue = TextCue(
            startTime = presentationTime,
            timeCode = entry.timeCode
        )
        track.addCue(cue)
        // The ready state only moves forward here, so a track already at LOADED or beyond keeps
        // its state.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }

}
