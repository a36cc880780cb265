/*
 * Serializable pair of screen height and width, both held as Doubles.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ScreenSize(
    val height: Double,
    val width: Double,
)
