/*
 * Bridges one media3 video track group to a VideoMediaTrack. Construction builds the track and its
 * qualities from the group's formats, updateSelection refreshes those qualities whenever a new
 * group is assigned, and applySelection writes the enabled flag and chosen format indexes into the
 * player's video override.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.media3.formats
import com.valsafen.android.internal.player.track.TrackUids.nextTrackUid
import com.valsafen.android.internal.player.track.mediatrack.VideoMediaTrack
import com.valsafen.android.internal.player.track.mediatrack.quality.VideoQualityImpl

internal class VideoTrackAdapter(
    player: MediaPlayerImpl, trackGroup: Tracks.Group
) : AbstractTrackAdapter<VideoQuality>(player, trackGroup) {

    override val track: VideoMediaTrack

    /**
     * Trick-play formats are dropped, but each kept format keeps its index in the full group, so
     * trackIndex addresses mediaTrackGroup directly; formats [A, trick-play, B] yield qualities
     * with indexes 0 and 2.
     */
    init {
        val mediaTrackGroup = mediaTrackGroup
        val formatsWithIndex = mediaTrackGroup.formats.withIndex()
        // skip trick-play formats
        val videoFormatsWithIndex =
            formatsWithIndex.filterTo(ArrayList()) { (_, format) -> format.roleFlags and C.ROLE_FLAG_TRICK_PLAY == 0 }

        // The first non-trick-play format supplies the track's id, label, language and kind;
        // first() throws NoSuchElementException if every format is trick-play.
        val representativeFormat = videoFormatsWithIndex.first().value

        track = VideoMediaTrack(
            id = representativeFormat.id,
            uid = nextTrackUid(),
            label = representativeFormat.label,
            language = representativeFormat.language,
            kind = if (representativeFormat.roleFlags and C.ROLE_FLAG_MAIN != 0) "main" else "alternative",
            qualities = videoFormatsWithIndex.mapTo(ArrayList(videoFormatsWithIndex.size)) { (index, format) ->
                VideoQualityImpl(
                    format.id ?: "",
                    nextQualityId(),
                    format.label,
                    format.bitrate.toLong(),
                    format.codecs,
                    index,
                    format.width, format.height, format.frameRate.toDouble(),
                    0.0,
                )
            },

            adapter = this,
        )
    }

    /**
     * After the base class syncs the enabled flag, each quality is refreshed from the format at
     * its stored index in the group.
     */
    override fun updateSelection() {
        super.updateSelection()
        for (_quality in track.qualities) {
            val quality = _quality as VideoQualityImpl
            val format = mediaTrackGroup.getFormat(quality.trackIndex)
            // A null format id keeps the quality's current id.
            quality.update(
                id = format.id ?: quality.id,
                name = format.label,
                bandwidth = format.bitrate.toLong(),
                codecs = format.codecs,
                width = format.width, height = format.height, frameRate = format.frameRate.toDouble(),
            )
        }
    }

    override fun applySelection() {
        // With no target qualities, getTargetQualityIndexes returns every index of the group, so
        // the override allows all of them.
        if (isEnabled) player.executeTracked {
            player.videoEnabled = true
            player.videoSelectionOverride = TrackSelectionOverride(mediaTrackGroup, getTargetQualityIndexes())
        } else {
            // only do something if we've already applied an override previously
            if (matchesSelectionOverride(player.videoSelectionOverride)) player.executeTracked {
                player.videoEnabled = false
                player.videoSelectionOverride = null
            }
        }
    }

}
