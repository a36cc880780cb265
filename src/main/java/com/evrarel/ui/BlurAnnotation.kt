/*
 * Wraps one blur rectangle record as a UI-base value with readable text.
 */
package com.evrarel.ui

import com.evrarel.ui.annotation.RectRecord

data class BlurAnnotation(val rect: RectRecord) : AbstractUiBase() {
    override fun toString(): String = "Blur(rect=$rect)"
}
