/*
 * Opens the focused annotation editor on the current screenshot and writes its results into
 * caller-owned state. Cancel only clears the showing flag, Done also stores the baked bitmap, and
 * each report replaces the annotation list.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.annotation.AnnotationState

@Composable
internal fun ReporterAnnotationPanel(
    result: ScreenshotCapture.CaptureResult,
    annotationState: AnnotationState,
    tree: UITree?,
    reactTree: ReactTree?,
    bitmapState: MutableState<Bitmap?>,
    showingState: MutableState<Boolean>,
    annotationsState: MutableState<List<ReportTarget>>,
) {
    // An already baked bitmap takes precedence over the captured screenshot
    val currentBitmap = bitmapState.value ?: result.bitmap
    FocusedAnnotation(
        sourceBitmap = currentBitmap,
        state = annotationState,
        onCancel = { showingState.value = false },
        onDone = { baked, _, _, _ ->
            bitmapState.value = baked
            showingState.value = false
        },
        tree = tree,
        reactTree = reactTree,
        onReport = { annotationsState.value = it },
    )
}
