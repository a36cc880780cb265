/*
 * Immutable snapshot of a player's track selection: whether video and audio tracks exist, the
 * chosen video track and audio language, target qualities, and each text track's mode.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import java.util.Date

internal data class PlayerTracksState(
    val videoTracksAvailable: Boolean,
    val enabledVideoTrackId: String?,
    val videoTargetQualities: MutableList<String>?,
    val audioTracksAvailable: Boolean,
    val enabledAudioTrackLanguage: String?,
    val textTrackModes: Map<String, TextTrackMode>,
    val currentProgramDateTime: Date?
)
