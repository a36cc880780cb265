package com.evrarel.ui

import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.annotation.AnnotationTool
import kotlinx.coroutines.CoroutineScope

// Lambda classes

private class ToolResetLambda(val state: AnnotationState) {
    /**
     * Any tool other than Pen, BlurRect, Arrow or Select is reset to Pen. Those four stay as they
     * are.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Fall back to Pen unless the current tool is Pen, BlurRect, Arrow or Select
        if (state.tool.value != AnnotationTool.Pen && state.tool.value != AnnotationTool.BlurRect && state.tool.value != AnnotationTool.Arrow && state.tool.value != AnnotationTool.Select) {
            state.tool.value = AnnotationTool.Pen
        }
    }
}
