/*
 * Serializable record of four doubles: h, w, x and y.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable

@Serializable
data class ReportSubmitAnnotationBlurRect(
    val h: Double,
    val w: Double,
    val x: Double,
    val y: Double,
)
