/*
 * Holds an arrow annotation's color, stroke width and from and to point lists.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization tags this variant with the name arrow.
 */
@Serializable
@SerialName("arrow")
data class ReportSubmitAnnotationArrow(
    val color: String,
    val from: List<Double>,
    val strokeWidth: Double,
    val to: List<Double>
) : ReportSubmitAnnotation() {
    companion object
}
