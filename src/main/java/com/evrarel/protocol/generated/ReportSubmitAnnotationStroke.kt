/*
 * Serializable annotation subtype with serial name "stroke", holding a color, a width and nested
 * point lists.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("stroke")
@Serializable
data class ReportSubmitAnnotationStroke(
    val color: String,
    val points: List<List<Double>>,
    val strokeWidth: Double,
) : ReportSubmitAnnotation()
