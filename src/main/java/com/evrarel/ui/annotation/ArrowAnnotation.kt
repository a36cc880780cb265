/*
 * Wraps one arrow mark as a generic annotation with a short text form.
 */
package com.evrarel.ui.annotation

data class ArrowAnnotation(val mark: ArrowMarkRecord) : AnnotationBase() {
    override fun toString(): String = "Arrow(mark=$mark)"
}
