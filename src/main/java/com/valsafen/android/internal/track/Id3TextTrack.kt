/*
 * Converts each ID3 frame into a cue and fits it into the track's cue timeline. The cues get no
 * duration from the frame, so each cue runs until the start of the next later cue, and inserting a
 * cue shortens the cues just before it. Frames for which toTheo returns null add no cue.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.id3.Id3Frame
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.metadata.id3.toTheo
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.player.track.texttrack.cue.ID3CueImpl
import kotlin.time.Duration
import kotlin.time.DurationUnit

internal class Id3TextTrack(player: MediaPlayerImpl, trackGroup: Tracks.Group) :
    MetadataTrack<Id3Frame>(player, trackGroup, TextTrackType.ID3) {

    override fun onMetadata(entry: Id3Frame, presentationTime: Duration) {
        val startTime = presentationTime.toDouble(DurationUnit.SECONDS)
        val theoId3Frame: ID3Frame? = entry.toTheo()
        if (theoId3Frame != null) {
            // The new cue starts open-ended, and the branches below give it an end when a later
            // cue already exists.
            val newCue: BaseCue = ID3CueImpl(
                id = "",
                uid = TrackUids.nextCueUid(),
                startTime = startTime,
                endTime = Double.POSITIVE_INFINITY,
                frame = theoId3Frame
            )
            val cues = track.cues
            val otherCues = cues.asList()
            if (otherCues.isNotEmpty()) {
                // For a new latest cue: with cues at 0, 5 and 5 and a new cue at 8, the cue at 0
                // is left alone and both cues at 5 are set to end at 8.
                if (cues.last().startTime < newCue.startTime) {
                    // Cues sharing the start time of the last cue end where the new cue starts
                    val lastStartTime = otherCues[otherCues.lastIndex].startTime
                    for (i in otherCues.lastIndex downTo 0) {
                        val otherCue = otherCues[i]
                        if (otherCue.startTime != lastStartTime) {
                            break
                        }
                        otherCue.endTime = newCue.startTime
                    }
                } else {
                    val firstCue = otherCues.first()
                    // A cue earlier than all others ends where the first cue starts and leaves
                    // every other cue unchanged.
                    if (firstCue.startTime > newCue.startTime) {
                        newCue.endTime = firstCue.startTime
                    } else {
                        val index = cues.findCueIndex(newCue)
                        if (index < 0) {
                            // A negative index is decoded here as insertion point -index - 1. For
                            // cues at 0, 5 and 10 and a new cue at 7, index is -3, so i is 2: the
                            // new cue ends at 10 and the cue at 5 now ends at 7.
                            val i = -index - 1
                            val nextCue = otherCues.getOrNull(i)
                            if (nextCue != null) {
                                newCue.endTime = nextCue.startTime
                            }
                            val previousCue = otherCues.getOrNull(i - 1)
                            if (previousCue != null && previousCue.startTime < newCue.startTime) {
                                for (i in (i - 1) downTo 0) {
                                    val otherCue = otherCues[i]
                                    if (otherCue.startTime != previousCue.startTime) {
                                        break
                                    }
                                    otherCue.endTime = newCue.startTime
                                }
                            }
                        }
                    }
                }
            }
            track.addCue(newCue)
            if (track.readyState < TextTrackReadyState.LOADED) {
                track.readyState = TextTrackReadyState.LOADED
            }
        }
    }
}
