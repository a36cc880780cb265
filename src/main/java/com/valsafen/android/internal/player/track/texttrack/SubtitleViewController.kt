/*
 * Keeps a SubtitleView in step with the cues that text tracks report as active. The track-list
 * listeners attach four per-track listeners to each added track and detach them when the track is
 * removed, and the init block does the same for tracks already in the list. Enter-cue events store
 * the wrapped Media3 cue under the cue's UID when its track is SHOWING and passes
 * isVisibleTextTrackKind. Exit, remove-cue, disable and track-removal events drop entries. After
 * every change the whole map is flattened and pushed to the view, so the view always receives the
 * full set of stored cues rather than a delta.
 */
package com.valsafen.android.internal.player.track.texttrack

import android.util.Log

import androidx.media3.common.text.Cue

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.player.Player
import com.valsafen.android.api.event.track.texttrack.ChangeEvent
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent
import com.valsafen.android.api.event.track.texttrack.ExitCueEvent
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.player.track.texttrack.cue.MediaTextCue
import com.valsafen.android.internal.subtitles.ui.SubtitleView

class SubtitleViewController(
    private val subtitleView: SubtitleView,
    private val player: Player
) {

    // Cues currently shown, by cue UID
    private val nativeCuesMap = HashMap<Long, List<Cue>>()

    /**
     * Only MediaTextCue instances carry a Media3 Cue, so other cue types are ignored even on a
     * showing track. If the same UID enters again, its entry is replaced rather than duplicated.
     */
    private val onEnterCue = EventListener<EnterCueEvent> { event ->
        val cue = event.cue
        val uid = cue.uid
        val track = cue.track
        if (track == null) {
            Log.e("SubtitleViewController", "Could not find text track for cue $uid")
        } else if (track.mode == TextTrackMode.SHOWING && isVisibleTextTrackKind(track.kind)) {
            if (cue is MediaTextCue) {
                nativeCuesMap[uid] = listOf(cue.cue)
                // Example: with cues 7 and 9 stored, entering cue 12 pushes three Media3 cues in
                // HashMap iteration order, which need not match entry order.
                subtitleView.onCues(nativeCuesMap.values.flatten())
            }
        }
    }

    private val onExitCue = EventListener<ExitCueEvent> { event ->
        val cue = event.cue
        // remove returns null for a cue that was never stored (wrong mode, kind or type), so the
        // view is refreshed only when a shown cue actually left.
        if (nativeCuesMap.remove(cue.uid) != null) {
            subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    private val onChange = EventListener<ChangeEvent> { event ->
        val track = event.track
        // Only a switch to DISABLED touches the map, and nothing is added here; cues are added
        // only by enter events. Tracks that are not TextTrackImpl are skipped because their cue
        // list is read from the implementation.
        if (track is TextTrackImpl && track.mode == TextTrackMode.DISABLED) {
            // The flag batches the refresh, so removing several cues causes a single onCues call,
            // and removing none causes no call.
            var updated = false
            for (cue in track.cues.asList()) {
                if (nativeCuesMap.remove(cue.uid) != null) {
                    updated = true
                }
            }
            if (updated) {
                subtitleView.onCues(nativeCuesMap.values.flatten())
            }
        }
    }

    private val onRemoveCue = EventListener<RemoveCueEvent> { event ->
        val cue = event.cue
        if (nativeCuesMap.remove(cue.uid) != null) {
            subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    private val onAddTrack = EventListener<AddTrackEvent> { event ->
        val track = event.track
        // The same listener objects are registered on every track, so onRemoveTrack and destroy
        // can pass them back to removeEventListener.
        track.addEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
        track.addEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
        track.addEventListener(TextTrackEventTypes.CHANGE, onChange)
        track.addEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
    }

    private val onRemoveTrack = EventListener<RemoveTrackEvent> { event ->
        val track = event.track
        if (track is TextTrackImpl) {
            track.removeEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            track.removeEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            track.removeEventListener(TextTrackEventTypes.CHANGE, onChange)
            track.removeEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)

            var updated = false
            // Cues from the removed track that are still stored are dropped, so they do not stay
            // on screen after the track is gone.
            for (cue in track.cues.asList()) {
                if (nativeCuesMap.remove(cue.uid) != null) {
                    updated = true
                }
            }
            if (updated) {
                subtitleView.onCues(nativeCuesMap.values.flatten())
            }
        }
    }

    init {
        // Tracks already in the list get no ADDTRACK event, so they are attached here before the
        // list listeners are added.
        for (track in player.textTracks) {
            track.addEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            track.addEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            track.addEventListener(TextTrackEventTypes.CHANGE, onChange)
            track.addEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
        }

        player.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.addEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }

    /**
     * Detaches the per-track listeners from the tracks currently in the list, empties the map, and
     * then detaches from the list itself.
     */
    fun destroy() {
        for (track in player.textTracks) {
            track.removeEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            track.removeEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            track.removeEventListener(TextTrackEventTypes.CHANGE, onChange)
            track.removeEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
        }

        nativeCuesMap.clear()

        player.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.removeEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }

}
