/*
 * Wraps one arrow mark record as a UI-base value with readable text.
 */
package com.evrarel.ui

import com.evrarel.ui.annotation.ArrowMarkRecord

data class ArrowAnnotation(val mark: ArrowMarkRecord) : AbstractUiBase() {
    override fun toString(): String = "Arrow(mark=$mark)"
}
