package com.valsafen.android.internal.track

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.quality.AbstractQuality

internal abstract class AbstractTrackAdapter<Q: Quality>(
    val player: MediaPlayerImpl,
    trackGroup: Tracks.Group
) : MediaTrackImpl.Adapter<Q> {
    var trackGroup: Tracks.Group = trackGroup
        set(value) {
            field = value
            // Replacing the group re-derives the enabled flag and may reapply the selection, so
            // assigning it is not a plain store.
            updateSelection()
        }

    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup

    abstract val track: MediaTrackImpl<Q>

    private var enabled = false
    /**
     * Clearing availability forgets the last active format, so the next updateActiveQuality call
     * reports its quality again even if it matches.
     */
    var isAvailable: Boolean = true
        set(value) {
            if (!value) {
                // remember that no active format is currently selected
                lastActiveFormat = null
            }
            field = value
        }

    fun getTargetQualityIndexes(): List<Int> {
        if (!isEnabled) {
            return emptyList()
        }
        val targetQualities = track.targetQualities
        // No target qualities means every format in the group is allowed, e.g. a group of 3 yields
        // [0, 1, 2].
        if (targetQualities.length() == 0) {
            return (0 until trackGroup.length).toList()
        }
        val list = ArrayList<Int>(10)
        for (quality in targetQualities) {
            list.add((quality as AbstractQuality).trackIndex)
        }
        return list
    }

    abstract fun applySelection()

    override var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
            applySelection()
        }

    override fun setTargetQualities(targetQualities: List<Q>?) {
        applySelection()
    }

    override fun setTargetQuality(quality: Q?) {
        applySelection()
    }

    private var lastActiveFormat: Format? = null;

    fun updateActiveQuality(format: Format) {
        // update active quality on the track:
        val activeQuality = track.qualities.firstOrNull { it.id == format.id }
            ?: // fall back to a quality with the same format label and an id that ends with ":format.id"
            track.qualities.firstOrNull { it.id.endsWith(":${format.id}") && it.name == format.label }
            ?: // the format is not on the track's list of qualities and is therefore ignored as an active quality
            return

        // Skips a repeat report only once some format has already been recorded since the last
        // time availability was cleared.
        if (activeQuality == track.activeQuality && lastActiveFormat != null) {
            // already reported as the active quality
            return
        }

        track.activeQualityChanged(activeQuality)
        lastActiveFormat = format
    }

    open fun updateSelection() {
        val wasEnabled = enabled
        enabled = trackGroup.isSelected
        if (wasEnabled != enabled) {
            // Listeners are told only when the enabled flag actually flips, not on every group
            // update.
            track.trackChanged();
        }
        // Target qualities chosen while the track was disabled are applied once it becomes enabled
        // again.
        if (!wasEnabled && isEnabled && track.targetQualities.length() > 0) {
            // track got enabled with existing target qualities: reapply selection
            applySelection()
        }
    }

    /**
     * With no override present, the group counts as matching whenever the player currently has it
     * selected.
     */
    fun matchesSelectionOverride(selectionOverride: TrackSelectionOverride?) = if (selectionOverride != null) {
        selectionOverride.mediaTrackGroup == mediaTrackGroup
    } else trackGroup.isSelected

}
