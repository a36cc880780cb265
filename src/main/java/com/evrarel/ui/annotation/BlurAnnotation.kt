/*
 * Wraps one blur rectangle as a generic annotation with a short text form.
 */
package com.evrarel.ui.annotation

data class BlurAnnotation(val rect: RectRecord) : AnnotationBase() {
    override fun toString(): String = "Blur(rect=$rect)"
}
