/*
 * Builds a report submission from the annotation screen and hands it to the onSubmit callback. If
 * an exported bitmap is passed in, it is reused; otherwise the annotations are first drawn onto
 * the screenshot. The include-card checkboxes then become report details, and everything is
 * forwarded together with the currently selected report targets.
 */
package com.evrarel.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.ui.annotation.AnnotationState
import com.evrarel.ui.annotation.ArrowMarkRecord
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord
import com.evrarel.ui.details.IncludeCardState
import com.evrarel.ui.details.ReportDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SubmitAnnotationLambda {

    suspend operator fun invoke(
        preparedAnnotatedBitmap: Bitmap?,
        dataSource: IncludeCardState,
        onSubmit: (String, String, Bitmap, AnnotationState, ReportDetails, List<ReportTarget>) -> Unit,
        title: String,
        description: String,
        annotationState: AnnotationState,
        captureResult: ScreenshotCapture.CaptureResult,
        strokes: List<PenStroke>,
        rects: List<RectRecord>,
        arrows: List<ArrowMarkRecord>,
        reportTargets: MutableState<List<ReportTarget>>,
    ) {
        // Export runs on the Default dispatcher, which keeps drawing the full bitmap off the
        // caller's thread; a non-null prepared bitmap skips this work entirely.
        val annotatedBitmap = preparedAnnotatedBitmap
            ?: withContext(Dispatchers.Default) {
                ExportAnnotatedBitmap(captureResult, strokes, rects, arrows)
            }
        val details = ReportDetails(
            includeUiTree = dataSource.isChecked("ui_tree"),
            includeReactTree = dataSource.isChecked("react_tree"),
            includeLogs = dataSource.isChecked("logs"),
            includeNetwork = dataSource.isChecked("network"),
            includeExtra = dataSource.isChecked("extra"),
        )
        // Targets are read from the state at this moment, so the latest selection is what gets
        // sent.
        onSubmit(
            title,
            description,
            annotatedBitmap,
            annotationState,
            details,
            reportTargets.value,
        )
    }
}
