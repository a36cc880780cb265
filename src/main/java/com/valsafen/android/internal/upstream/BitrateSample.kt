/*
 * Holds one bitrate value paired with the weight it carries.
 */
package com.valsafen.android.internal.upstream

internal data class BitrateSample(val bitRate: Long, val weight: Long) {
    override fun toString(): String = "Sample(bitRate=$bitRate, weight=$weight)"
}
