/*
 * Wraps one pen stroke as a UI-base value with readable text.
 */
package com.evrarel.ui

import com.evrarel.ui.annotation.PenStroke

data class PenAnnotation(val stroke: PenStroke) : AbstractUiBase() {
    override fun toString(): String = "Pen(stroke=$stroke)"
}
