/*
 * Serializable fixed-point number; toNumber returns value divided by scale, so value 1500 with
 * scale 1000 gives 1.5.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class ScaledValue(
    val value: Long,
    val scale: Int = 1
) {
    fun toNumber() = value.toDouble() / scale
}
