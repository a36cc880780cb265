/*
 * Wraps one track, given by a Tracks.Group and an index, of the media3 player as a TextTrackImpl
 * and keeps the two in step. On construction it derives kind, format type, label and caption
 * channel from the track's Format, then builds the TextTrackImpl with itself as the adapter.
 * Writes to mode become player enable flags and selection overrides, chosen by trackType.
 * Replacing trackGroup moves mode the other way, from the player's selection. onCues turns timed
 * media3 cues into MediaTextCue entries, merging repeats of an equal cue, and keeps cues with no
 * end in unfinishedCues until a later onCues call closes them.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.CuesWithTiming
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.abr.TrackSelectionUpdater
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.media3.entries
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.player.track.texttrack.cue.MediaTextCue
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class TextTrackAdapter(
    private val player: MediaPlayerImpl,
    trackGroup: Tracks.Group,
    private val trackIndex: Int,
) : TextTrackImpl.Adapter {

    var trackGroup: Tracks.Group = trackGroup
        set(value) {
            // The group is replaced when tracks change. A selected track that is not HIDDEN is
            // forced to SHOWING, a deselected SHOWING track drops to DISABLED, and HIDDEN is kept
            // as the user set it.
            field = value
            val oldMode = currentMode
            if (value.isTrackSelected(trackIndex) && oldMode != TextTrackMode.HIDDEN) {
                currentMode = TextTrackMode.SHOWING
            } else if (oldMode == TextTrackMode.SHOWING) {
                currentMode = TextTrackMode.DISABLED
            }
            if (currentMode != oldMode) {
                track.change()
            }
        }

    /**
     * Reads through mediaTrackGroup, which is captured once at construction, so it is not
     * refreshed when trackGroup is replaced.
     */
    val format: Format
        get() = mediaTrackGroup.getFormat(trackIndex)

    private val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup

    val track: TextTrackImpl

    private var currentMode: TextTrackMode = TextTrackMode.DISABLED

    /**
     * Computed once in init by getTextTrackType from kind and label; 10001 and 10002 pick the
     * chapter and thumbnail branches of the mode setter, and any other value is handled as text.
     */
    private var trackType: Int

    /**
     * Cues whose endTime is positive infinity; the next updateUnfinishedCues call gives them a
     * real end.
     */
    private val unfinishedCues = HashSet<BaseCue>()

    private val unfinishedCuesToRemove = mutableSetOf<BaseCue>()

    /**
     * Set while [unfinishedCues] is being updated; cues removed in the meantime are collected
     * in [unfinishedCuesToRemove] to avoid concurrent modification.
     */
    private var isUpdatingUnfinishedCues = false

    override var mode: TextTrackMode
        get() = currentMode
        set(value) {
            // Repeated writes of the same mode touch neither the player nor listeners.
            if (currentMode == value) {
                return
            }

            currentMode = value

            // Both SHOWING and HIDDEN select the track on the player; only DISABLED deselects it.
            if (value != TextTrackMode.DISABLED) {
                when (trackType) {
                    // chapters track
                    10001 -> {
                        player.chapterEnabled = (true)
                        player.chapterSelectionOverride =
                            TrackSelectionOverride(mediaTrackGroup, trackIndex)
                    }
                    // thumbnails track
                    10002 -> {
                        player.thumbnailEnabled = (true)
                        player.thumbnailSelectionOverride =
                            TrackSelectionOverride(mediaTrackGroup, trackIndex)
                    }
                    else -> {
                        try {
                            // The increment is paired with the call in finally that passes -1, so
                            // the bracket closes even if a player setter throws.
                            player.pendingTrackSelectionMutations++
                            player.textEnabled = (true)
                            player.textSelectionOverride =
                                TrackSelectionOverride(mediaTrackGroup, trackIndex)
                        } finally {
                            TrackSelectionUpdater.advancePendingMutations(player, -1, player)
                        }
                    }
                }
            } else {
                val currentSelectionOverride: TrackSelectionOverride? = when (trackType) {
                    10001 -> player.chapterSelectionOverride
                    10002 -> player.thumbnailSelectionOverride
                    else -> player.textSelectionOverride
                }

                // With an override present, this track counts as selected only when the override
                // targets exactly this one index of this group. For example, an override on the
                // same group with indices [0, 2] gives false for track 0. Without an override, the
                // group's own selection state decides.
                val isSelected = currentSelectionOverride?.let {
                    it.mediaTrackGroup == mediaTrackGroup && it.trackIndices.size == 1 &&
                            it.trackIndices.first() == trackIndex
                } ?: trackGroup.isTrackSelected(trackIndex)

                // Disabling a track that is not the selected one leaves the player alone, so
                // another track's selection is not cleared.
                if (isSelected) {
                    try {
                        player.pendingTrackSelectionMutations++
                        when (trackType) {
                            10001 -> {
                                player.chapterEnabled = (false)
                                player.chapterSelectionOverride = null
                            }
                            10002 -> {
                                player.thumbnailEnabled = (false)
                                player.thumbnailSelectionOverride = null
                            }
                            else -> {
                                player.textEnabled = (false)
                                player.textSelectionOverride = null
                            }
                        }
                    } finally {
                        TrackSelectionUpdater.advancePendingMutations(player, -1, player)
                    }
                }
            }

            // Fires for every real mode change, even when the player was left untouched.
            track.change()
        }

    init {
        val format = mediaTrackGroup.getFormat(trackIndex)

        val textTrackMetadata =
            format.metadata?.entries?.filterIsInstance<TextTrackMetadata>()
                ?.firstOrNull()

        // A kind from TextTrackMetadata wins; role flags are consulted only when it is absent.
        val kind = textTrackMetadata?.kind ?: run {
            val roleFlags = format.roleFlags
            // The first matching flag wins, so a track flagged both SUBTITLE and CAPTION becomes
            // SUBTITLES. A text MIME type with none of these flags also gives SUBTITLES; anything
            // else is METADATA.
            when {
                (roleFlags and C.ROLE_FLAG_SUBTITLE) != 0 -> TextTrackKind.SUBTITLES
                (roleFlags and C.ROLE_FLAG_CAPTION) != 0 -> TextTrackKind.CAPTIONS
                (roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 -> TextTrackKind.DESCRIPTIONS
                (roleFlags and C.ROLE_FLAG_TRICK_PLAY) != 0 -> TextTrackKind.METADATA
                (roleFlags and C.ROLE_FLAG_SUPPLEMENTARY) != 0 -> TextTrackKind.METADATA
                MimeTypes.isText(format.sampleMimeType) -> TextTrackKind.SUBTITLES
                else -> {
                    TextTrackKind.METADATA
                }
            }
        }

        val codecs = format.getCombinedCodecs().toSet()

        // Checks run in order WebVTT, SRT, CEA, TTML, so a track listing both VTT and TTML codecs
        // is WEBVTT. All three CEA MIME types map to CEA608. A MEDIA3_CUES sample type is reported
        // as WEBVTT only when no codec matched first.
        val type = when {
            codecs.intersect(
                setOf(
                    MimeTypes.TEXT_VTT,
                    MimeTypes.APPLICATION_MP4VTT,
                )
            ).isNotEmpty() -> TextTrackType.WEBVTT
            codecs.contains(MimeTypes.APPLICATION_SUBRIP) -> TextTrackType.SRT
            codecs.intersect(
                setOf(
                    MimeTypes.APPLICATION_CEA608,
                    MimeTypes.APPLICATION_CEA708,
                    MimeTypes.APPLICATION_MP4CEA608
                )
            ).isNotEmpty() -> TextTrackType.CEA608
            codecs.contains(MimeTypes.APPLICATION_TTML) -> TextTrackType.TTML
            format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES ->
                TextTrackType.WEBVTT
            else -> TextTrackType.NONE
        }

        // NO_VALUE becomes null so that DEFAULT_CEA_CAPTION_CHANNEL is used further down.
        val cea608Channel = format.accessibilityChannel.takeIf { it != Format.NO_VALUE }

        var label = format.label ?: format.language

        // A CEA track with neither label nor language is named after its channel:
        // accessibilityChannel 3 gives "CC3", and an unset channel gives "CC1".
        if (label == null && type == TextTrackType.CEA608) {
            label = "CC${cea608Channel ?: DEFAULT_CEA_CAPTION_CHANNEL}"
        }

        trackType = getTextTrackType(
            kind, label
        )

        // Passing this as the adapter routes the track's mode reads and writes back to the mode
        // property here. The forced flag comes from SELECTION_FLAG_FORCED. A channel is given only
        // for CEA608 tracks.
        track = TextTrackImpl(
            format.id,
            TrackUids.nextTrackUid(),
            label,
            format.language,
            kind.type,
            "",
            TextTrackReadyState.NONE,
            type,
            textTrackMetadata?.source?.toString(),
            format.selectionFlags.and(C.SELECTION_FLAG_FORCED) != 0,
            when (type) {
                TextTrackType.CEA608 -> cea608Channel ?: DEFAULT_CEA_CAPTION_CHANNEL
                else -> null
            },
            this
        ).apply {
            // Keeps unfinishedCues from holding cues that were taken off the track.
            addEventListener(TextTrackEventTypes.REMOVECUE) { event: RemoveCueEvent ->
                onRemoveCue(event)
            }
        }

        val oldMode = currentMode
        currentMode = TextTrackMode.DISABLED

        // The initial mode is SHOWING exactly when the group reports this track selected;
        // otherwise it stays DISABLED.
        if (trackGroup.isTrackSelected(trackIndex)) {
            currentMode = TextTrackMode.SHOWING
        } else {
            if (oldMode == TextTrackMode.SHOWING) {
                currentMode = TextTrackMode.DISABLED
            }
        }

        if (currentMode != oldMode) {
            track.change()
        }
    }

    fun updateUnfinishedCues(time: Double) {
        // Throws IllegalStateException if entered again while an update is running.
        check(!isUpdatingUnfinishedCues)

        isUpdatingUnfinishedCues = true

        // Drops each cue that finishUnfinishedCue closes or finds already finite; the rest stay
        // open.
        unfinishedCues.removeAll { unfinishedCue: BaseCue ->
            finishUnfinishedCue(time, unfinishedCue)
        }

        // Applies removals that onRemoveCue deferred while the removeAll above was iterating.
        unfinishedCues.removeAll(unfinishedCuesToRemove)
        unfinishedCuesToRemove.clear()

        isUpdatingUnfinishedCues = false
    }

    private fun finishUnfinishedCue(
        time: Double,
        unfinishedCue: BaseCue
    ): Boolean {
        // Returns true when the cue should leave unfinishedCues. Start 10 and time 12 sets endTime
        // to 12 and returns true; time 8 returns false, so the cue waits. A finite endTime returns
        // true without changes.
        if (unfinishedCue.endTime == Double.POSITIVE_INFINITY) {
            if (time >= unfinishedCue.startTime) {
                unfinishedCue.endTime = time
                return true
            }
            return false
        }
        return true
    }

    fun onCues(cuesWithTiming: CuesWithTiming, presentationTime: Duration) {
        // Presentation 5 s with durationUs 2,000,000 gives an end of 7.0 s; C.TIME_UNSET gives an
        // infinite end.
        val endTime: Duration = if (cuesWithTiming.durationUs != C.TIME_UNSET) {
            presentationTime + cuesWithTiming.durationUs.toDuration(DurationUnit.MICROSECONDS)
        } else {
            Duration.INFINITE
        }

        // Runs before the new cues are added, so any open cue ends where this batch starts rather
        // than being matched against it.
        updateUnfinishedCues(presentationTime.toDouble(DurationUnit.SECONDS))

        cuesWithTiming.cues.forEach { cue ->
            addCue(
                presentationTime.toDouble(DurationUnit.SECONDS),
                endTime.toDouble(DurationUnit.SECONDS),
                toTheo(cue)
            )
        }

        // Only raises readyState to LOADED and never lowers it; the comparison relies on the enum
        // order of TextTrackReadyState.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }

    private fun addCue(start: Double, end: Double, cue: Cue) {
        if (cue.text.isNullOrEmpty() && cue.bitmap == null) {
            // Cues with neither text nor bitmap are ignored.
            return
        }

        var existing: BaseCue? = null

        // The break below stops at the first cue that starts after end, which is only correct if
        // track.cues is ordered by startTime.
        for (existingCue in this.track.cues.asList()) {
            if (existingCue !is MediaTextCue) {
                continue
            }

            if (existingCue.startTime > end) {
                break
            }

            // Matches when the intervals overlap or touch and the Cue objects are equal. For
            // example, an existing 1–3 s cue and a new equal cue at 3–5 s merge into one cue
            // spanning 1–5 s.
            if (start <= existingCue.endTime && existingCue.cue == cue) {
                existing = existingCue
                break
            }
        }

        val target: BaseCue

        if (existing != null) {
            target = existing
            target.update(
                existing.startTime.coerceAtMost(start), existing.endTime.coerceAtLeast(end)
            )
        } else {
            target = MediaTextCue("", TrackUids.nextCueUid(), start, end, cue)
            track.addCue(target)
        }

        // A cue with an infinite end, whether new or merged into, is tracked until a later batch
        // closes it.
        if (target.endTime == Double.POSITIVE_INFINITY) {
            unfinishedCues.add(target)
        }
    }

    private fun onRemoveCue(event: RemoveCueEvent) {
        val cue = event.cue as BaseCue
        // While updateUnfinishedCues iterates, removal is deferred so that the set is not changed
        // during its own removeAll.
        if (isUpdatingUnfinishedCues) {
            unfinishedCuesToRemove.add(cue)
        } else {
            unfinishedCues.remove(cue)
        }
    }

    companion object {
        /**
         * CEA tracks get an id that includes their index. Every other track gets
         * TRACK_INDEX_NOT_SET, so all of them in one group share a single id.
         */
        fun extractId(trackGroup: Tracks.Group, trackIndex: Int): TrackId {
            val mediaTrackGroup = trackGroup.mediaTrackGroup
            val format = mediaTrackGroup.getFormat(trackIndex)

            val trackCodecs = format.getCombinedCodecs()

            val cea608Codecs =
                trackCodecs.filter { it == MimeTypes.APPLICATION_CEA608 || it == MimeTypes.APPLICATION_CEA708 || it == MimeTypes.APPLICATION_MP4CEA608 }

            if (cea608Codecs.isNotEmpty()) {
                return TrackId(mediaTrackGroup, trackIndex)
            }

            return TrackId(mediaTrackGroup, TrackId.TRACK_INDEX_NOT_SET)
        }

        private const val DEFAULT_CEA_CAPTION_CHANNEL = 1
    }

    /**
     * Equality and hashing come from the data class over the group and index.
     */
    internal data class TrackId(val mediaTrackGroup: TrackGroup, val trackIndex: Int) {
        override fun toString(): String =
            "Id(mediaTrackGroup=$mediaTrackGroup, trackIndex=$trackIndex)"

        companion object {
            const val TRACK_INDEX_NOT_SET = -1
        }
    }
}
