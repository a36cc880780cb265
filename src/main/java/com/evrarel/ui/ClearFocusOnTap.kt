/*
 * Suspends on a pointer input scope and clears the current focus whenever a tap is detected there.
 */
package com.evrarel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

object ClearFocusOnTap {

    suspend operator fun invoke(
        scope: PointerInputScope,
        focusManager: FocusManager,
    ) {
        scope.detectTapGestures { focusManager.clearFocus() }
    }
}
