/*
 * Wraps one pen stroke as a generic annotation with a short text form.
 */
package com.evrarel.ui.annotation

data class PenAnnotation(val stroke: PenStroke) : AnnotationBase() {
    override fun toString(): String = "Pen(stroke=$stroke)"
}
