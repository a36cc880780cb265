/*
 * Turns each emsg event message from the metadata track into a cue that starts at the message's
 * presentation time.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.emsg.EventMessage
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.cue.EmsgCue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal class EmsgTextTrack(player: MediaPlayerImpl, trackGroup: Tracks.Group) :
    MetadataTrack<EventMessage>(player, trackGroup, TextTrackType.EMSG) {

    override fun onMetadata(entry: EventMessage, presentationTime: Duration) {
        // An unset duration gives a cue that never ends. Otherwise, for example, a message at 10 s
        // lasting 2500 ms ends at 12.5 s.
        val cue = EmsgCue(
            id = "",
            uid = TrackUids.nextCueUid(),
            startTime = presentationTime,
            endTime = if (entry.durationMs == C.TIME_UNSET) Duration.INFINITE else presentationTime + entry.durationMs.milliseconds,
            event = entry,
        )
        this.track.addCue(cue)
        // The first cue raises the ready state to LOADED, and the state is never lowered here.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }
}
