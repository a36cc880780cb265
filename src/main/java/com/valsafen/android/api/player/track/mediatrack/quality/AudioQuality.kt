/*
 * A media quality that also reports its audio sampling rate.
 */
package com.valsafen.android.api.player.track.mediatrack.quality

interface AudioQuality : Quality {
    val audioSamplingRate: Long
}
