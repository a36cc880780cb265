/*
 * Returns how far the buffered range holding the current time extends past it, scaled by 1000, or
 * 0.0 outside any range.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.api.timerange.TimeRange
import com.valsafen.android.internal.player.ContentPlayer
import kotlin.math.roundToInt

internal fun calculateRemainingBuffer(player: ContentPlayer): Double {
    val playerCTMillis = player.currentTime
    val remainingTimeRange: TimeRange? = player.buffered.firstOrNull {
        it.start <= playerCTMillis && it.end >= playerCTMillis
    }

    return remainingTimeRange?.let {
        (it.end - playerCTMillis) * 1000
    } ?: 0.0
}

/**
 * Rounds to the nearest hundred, so 13249.0 becomes 13200.
 */
internal fun Double.hectoRound(): Int = (this/100).roundToInt() * 100
