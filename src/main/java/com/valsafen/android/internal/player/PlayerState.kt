/*
 * Immutable snapshot of one content player's playback values, from position and duration to video
 * size, volume and error, compared field by field to detect changes.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.player.ReadyState
import java.util.Date

internal data class PlayerState(
    val currentTime: Double,
    val currentProgramDateTime: Date?,
    val duration: Double,
    val isEnded: Boolean,
    val error: String?,
    val isMuted: Boolean,
    val isPaused: Boolean,
    val playbackRate: Double,
    val readyState: ReadyState,
    val isSeeking: Boolean,
    val videoWidth: Int,
    val videoHeight: Int,
    val volume: Double
)
