/*
 * Serializable pair of double-precision x and y values, both required when decoding.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class Cursor(
    val x: Double,
    val y: Double,
)
