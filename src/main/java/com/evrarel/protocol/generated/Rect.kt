/*
 * Serializable rectangle holding a position (x, y) and a size as doubles.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class Rect(
    val height: Double,
    val width: Double,
    val x: Double,
    val y: Double
)
