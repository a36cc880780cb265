/*
 * Wraps one Media3 audio track group as an AudioMediaTrack with one quality per format index in
 * the group. The track is built once from the formats at construction, and updateSelection later
 * refreshes each quality from the format at its stored trackIndex. applySelection writes the
 * enable flag and the selection override onto the player inside executeTracked.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.player.media3.formats
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.mediatrack.AudioMediaTrack
import com.valsafen.android.internal.player.track.mediatrack.quality.AudioQualityImpl

internal class AudioTrackAdapter(player: MediaPlayerImpl, trackGroup: Tracks.Group) :
    AbstractTrackAdapter<AudioQuality>(player, trackGroup) {

    override val track: AudioMediaTrack = let {
        val firstFormat = mediaTrackGroup.getFormat(0)

        // Each quality keeps its format index as trackIndex, so later updates can find the same
        // format. A null format id becomes an empty string, and the single sample rate is used as
        // both the minimum and the maximum.
        val qualities = mediaTrackGroup.formats.mapIndexed { index, format ->
            AudioQualityImpl(
                id = format.id ?: "",
                uid = nextQualityId(),
                name = format.label,
                bandwidth = format.bitrate.toLong(),
                codecs = format.codecs,
                trackIndex = index,
                minAudioSamplingRate = format.sampleRate.toLong(),
                maxAudioSamplingRate = format.sampleRate.toLong()
            )
        }

        // Only the first format decides the kind: if its main role flag is set the kind is main,
        // and otherwise it is alternative.
        val isMain = firstFormat.roleFlags and C.ROLE_FLAG_MAIN != 0
        AudioMediaTrack(
            id = firstFormat.id,
            uid = TrackUids.nextTrackUid(),
            label = firstFormat.label,
            language = firstFormat.language,
            kind = if (isMain) "main" else "alternative",
            qualities = qualities,
            adapter = this,
        )
    }

    override fun applySelection() {
        if (isEnabled) {
            player.executeTracked {
                player.audioEnabled = true
                player.audioSelectionOverride =
                    TrackSelectionOverride(mediaTrackGroup, getTargetQualityIndexes())
            }
        } else {
            // Disabling clears audio only when matchesSelectionOverride accepts the player's
            // current audio override; otherwise the player is left unchanged.
            if (matchesSelectionOverride(player.audioSelectionOverride)) {
                player.executeTracked {
                    player.audioEnabled = false
                    player.audioSelectionOverride = null
                }
            }
        }
    }

    override fun updateSelection() {
        super.updateSelection()

        // Update the details of the qualities from the formats of the current media
        track.qualities.forEach { quality ->
            quality as AudioQualityImpl
            val format = mediaTrackGroup.getFormat(quality.trackIndex)
            // If a format now has no id, the quality keeps its previous id rather than being
            // blanked.
            val id = format.id ?: quality.id
            quality.update(
                id = id,
                name = format.label,
                bandwidth = format.bitrate.toLong(),
                codecs = format.codecs,
                minAudioSamplingRate = format.sampleRate.toLong(),
                maxAudioSamplingRate = format.sampleRate.toLong(),
            )
        }
    }
}
