/*
 * Describes how a media load is treated, carried as a DataSpec's custom data; defaults 0, -1 and
 * false mean unset, so layers can merge.
 */
package com.valsafen.android.internal.player.media3

data class DataSpecMetadata(
    val dataType: Int = 0,
    val trackType: Int = -1,
    val useForBandwidthMeasurement: Boolean = false,
    val replaceOpenEndedByteRange: Boolean = false
) {
    // Values of other that differ from the defaults take precedence
    fun merge(other : DataSpecMetadata) : DataSpecMetadata {
        // Flags combine by OR, so true on either side survives.
        return DataSpecMetadata(
            if (other.dataType != 0) other.dataType else this.dataType,
            if (other.trackType != -1) other.trackType else this.trackType,
            other.useForBandwidthMeasurement || this.useForBandwidthMeasurement,
            other.replaceOpenEndedByteRange || this.replaceOpenEndedByteRange,
        )
    }
}
