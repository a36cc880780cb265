/*
 * Bitrate estimator tuning: undefined estimate value, window size and minimum sample count.
 */
package com.valsafen.android.internal.upstream

internal object BitrateEstimatorConstants {
    const val UNDEFINED_ESTIMATE: Long = 0
    const val SAMPLE_BUFFER_SIZE = 30
    const val MINIMUM_SAMPLES = 3
}
