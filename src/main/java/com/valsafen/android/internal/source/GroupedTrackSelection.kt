/*
 * Wraps a media3 track selection so the same choice can be reported against a different track
 * group. The base class is built from the wrapped selection's track indexes, used unchanged, so
 * they must be valid in group. The selected index, reason and data are read live from the wrapped
 * selection on every call.
 */
package com.valsafen.android.internal.source

import androidx.annotation.OptIn
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.BaseTrackSelection
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

/**
 * The tracks of [selection], read as tracks of another [group] at the same indexes.
 */
@OptIn(UnstableApi::class)
internal class GroupedTrackSelection(
    private val selection: ExoTrackSelection,
    group: TrackGroup,
) : BaseTrackSelection(group, *IntArray(selection.length()) { selection.getIndexInTrackGroup(it) }) {
    override fun getSelectedIndex(): Int = selection.selectedIndex
    override fun getSelectionReason(): Int = selection.selectionReason
    override fun getSelectionData(): Any? = selection.selectionData
    // Left empty, so this wrapper never moves its selected track itself; it only mirrors the
    // wrapped selection.
    override fun updateSelectedTrack(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        availableDurationUs: Long,
        queue: List<MediaChunk>,
        mediaChunkIterators: Array<out MediaChunkIterator>,
    ) {
    }
}
