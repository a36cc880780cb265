/*
 * Holds HESP constants; only ABR_INTERVAL, the two-second minimum gap between bitrate
 * re-evaluations in HespMediaPeriod, is visible outside this object.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object HespConstants {
    private const val VIDEO_TRACK_GROUP_PREFIX = "VID"
    private const val AUDIO_TRACK_GROUP_PREFIX = "AUD"
    private const val EMBEDDED_CC_GROUP_PREFIX = "CC"
    private const val ID3_TRACK_GROUP_PREFIX = "ID3"
    internal val ABR_INTERVAL = 2.toDuration(DurationUnit.SECONDS)
}
