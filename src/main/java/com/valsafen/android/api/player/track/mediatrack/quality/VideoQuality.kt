/*
 * A media quality that adds picture size and frame rate.
 */
package com.valsafen.android.api.player.track.mediatrack.quality

interface VideoQuality : Quality {
    val width: Int
    val height: Int
    val frameRate: Double
    val firstFrame: Double
}
