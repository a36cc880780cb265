/*
 * Opens the reporter dialog for an Activity with a capture, cropped bitmap, attachments, source,
 * tag, details, rectangles and UI tree, then completes a deferred with the dialog's result.
 */
package com.evrarel.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.config.ReportResult
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.details.ReportDetails
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Lambda class

private class ReporterShowLambda(
    val activity: Activity,
    val captureResult: ScreenshotCapture.CaptureResult,
    val bitmap: Bitmap,
    val attachmentName: String?,
    val attachmentText: String?,
    val source: String?,
    val tag: String?,
    val details: ReportDetails,
    val rects: List<Rect>,
    val uiTree: UITree,
    val completion: CompletableDeferred<ReportResult>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until ReporterDialog.open yields its result, which is passed on unchanged.
        val result = ReporterDialog.open(
            host = activity,
            captureResult = captureResult,
            croppedBitmap = bitmap,
            attachmentName = attachmentName,
            attachmentText = attachmentText,
            source = source,
            tag = tag,
            details = details,
            rects = rects,
            uiTree = uiTree
        )
        // Completing the deferred wakes whoever awaits it; an exception from open leaves it
        // uncompleted.
        completion.complete(result)
    }
}
