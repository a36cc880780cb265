/*
 * Adds to Ad the playing length and the media files that can be played.
 */
package com.valsafen.android.api.ads

/**
 * An ad that plays in place of the content.
 */
interface LinearAd : Ad {
    /** The duration in seconds. */
    val duration: Int
    val durationAsDouble: Double
    val mediaFiles: List<MediaFile>
}
