/*
 * Holds the four text-track margins, each defaulting to zero.
 */
package com.valsafen.android.internal.player.track.texttrack

data class TextTrackMargins(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
)
