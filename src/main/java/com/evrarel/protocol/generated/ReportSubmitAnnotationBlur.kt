/*
 * Wraps a blur rectangle as one ReportSubmitAnnotation variant.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the type name blur.
 */
@Serializable
@SerialName("blur")
data class ReportSubmitAnnotationBlur(
    val rect: ReportSubmitAnnotationBlurRect
) : ReportSubmitAnnotation() {
    companion object
}
