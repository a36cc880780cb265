/*
 * Shared constants for HespMeterBackend: default certainty factor and minimum chunk size.
 */
package com.valsafen.android.internal.upstream

/** [HespMeterBackend] constants. */
internal object BandwidthMeterConstants {
    const val DEFAULT_NO_OP_CERTAINTY_FACTOR = 1
    const val MIN_CHUNK_SIZE_BYTES = 1000
}
