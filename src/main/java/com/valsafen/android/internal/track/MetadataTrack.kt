/*
 * Base for text tracks built from in-band metadata, keeping one TextTrackImpl for every
 * Tracks.Group that carries the same media group. The track's mode follows the player's selection:
 * any selected group makes it HIDDEN, and none makes it DISABLED. Setting mode pushes selection
 * overrides for all stored groups back to the player. Subclasses turn each metadata entry into
 * cues through onMetadata.
 */
package com.valsafen.android.internal.track

import androidx.annotation.OptIn
import androidx.media3.common.Metadata
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import kotlin.time.Duration

@OptIn(UnstableApi::class)
internal abstract class MetadataTrack<TMetadata : Metadata.Entry>(
    private val player: MediaPlayerImpl,
    trackGroup: Tracks.Group,
    private val trackType: TextTrackType
) : TextTrackImpl.Adapter {

    /**
     * Starts with the constructor's group; updateTrackGroup adds or replaces entries so that the
     * mode reflects every stored group.
     */
    private val trackGroups = mutableListOf(trackGroup)

    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup

    val track: TextTrackImpl = let {
        val firstFormat = mediaTrackGroup.getFormat(0)
        TextTrackImpl(
            id = firstFormat.id,
            uid = TrackUids.nextTrackUid(),
            kind = TextTrackKind.METADATA.type,
            label = firstFormat.label,
            language = firstFormat.language,
            inBandMetadataTrackDispatchType = "",
            readyState = TextTrackReadyState.NONE,
            type = trackType,
            adapter = this,
        )
    }

    /**
     * Declared after track and before init, so both are set when init calls updateMode, which
     * reads _mode and calls track.change().
     */
    private var _mode = TextTrackMode.DISABLED

    init {
        updateMode()
    }

    fun updateMode() {
        val oldMode = _mode
        // Any selected group forces HIDDEN, even over a previous SHOWING; with no group selected,
        // the mode drops to DISABLED.
        if(trackGroups.any { it.isSelected }) {
            _mode = TextTrackMode.HIDDEN
        } else if (oldMode != TextTrackMode.DISABLED) {
            _mode = TextTrackMode.DISABLED
        }
        // track.change() runs only when the mode actually changed.
        if (_mode != oldMode) {
            track.change()
        }
    }

    fun updateTrackGroup(trackGroup: Tracks.Group) {
        // Groups are matched by their media TrackGroup, so a newer Tracks.Group for the same media
        // replaces the stored one.
        val index = trackGroups.indexOfFirst { it.mediaTrackGroup == trackGroup.mediaTrackGroup }
        if (index < 0) {
            trackGroups.add(trackGroup)
        } else {
            trackGroups[index] = trackGroup
        }
        updateMode()
    }

    abstract fun onMetadata(entry: TMetadata, presentationTime: Duration)

    override var mode: TextTrackMode
        get() = _mode
        set(mode) {
            if (_mode != mode) {
                _mode = mode
                // DISABLED selects no formats in any group; any other mode selects every format
                // index, for example 0, 1 and 2 in a group of length 3.
                val trackSelectionOverrides = trackGroups.map { group ->
                    TrackSelectionOverride(
                        group.mediaTrackGroup,
                        if (_mode == TextTrackMode.DISABLED) {
                            emptyList()
                        } else {
                            (0..<group.mediaTrackGroup.length).toList()
                        }
                    )
                }
                player.updateMetadataTrackSelections(trackSelectionOverrides)
                track.change()
            }
        }
}
