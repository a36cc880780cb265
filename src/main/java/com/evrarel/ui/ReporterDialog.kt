/*
 * Shows the reporter and suspends until it finishes. show attaches the form on the main thread,
 * then waits on a CompletableDeferred that the form's callbacks complete. A submit hands the
 * chosen parts to CompanionSubmissionComposer and completes with its result or its exception; a
 * cancel completes with Cancelled. Both paths complete the deferred before removing the view. open
 * forwards to show.
 */
package com.evrarel.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.companion.CompanionSubmissionComposer
import com.evrarel.config.ReportResult
import com.evrarel.protocol.generated.UITree
import com.evrarel.ui.details.ReportDetails
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The reporter shown over an activity (a ComposeView over its content); returns once it is sent or cancelled. */
internal object ReporterDialog {
    suspend fun show(
        activity: Activity,
        capture: ScreenshotCapture.CaptureResult,
        attachmentName: String?,
        attachmentText: String?,
        uiTree: UITree?,
    ): ReportResult = coroutineScope {
        val completion = CompletableDeferred<ReportResult>()
        // View work has to run on the main thread, so the ComposeViewLambda is built with the
        // deferred and invoked with this Main scope.
        withContext(Dispatchers.Main) {
            ComposeViewLambda(activity, completion, capture, attachmentName, attachmentText, uiTree)(this)
        }
        // Resumes in the caller's context and rethrows whatever the submit failed with.
        completion.await()
    }

    /**
     * croppedBitmap, source, tag, details and rects are ignored; the form receives the capture
     * result, not the cropped bitmap.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun open(
        host: Activity, captureResult: ScreenshotCapture.CaptureResult, croppedBitmap: Bitmap, attachmentName: String?,
        attachmentText: String?, source: String?, tag: String?, details: ReportDetails, rects: List<Rect>, uiTree: UITree,
    ): ReportResult = show(host, captureResult, attachmentName, attachmentText, uiTree)
}

/**
 * The form over the activity: a submit sends the report (with the parts chosen) through
 * CompanionSubmissionComposer, a cancel gives Cancelled("user_cancelled"); either removes the view.
 * attachmentName is the host's extra, attachmentText its React tree JSON.
 */
@Composable
internal fun ReporterDialogContent(
    activity: Activity,
    captureResult: ScreenshotCapture.CaptureResult,
    attachmentName: String?,
    attachmentText: String?,
    uiTree: UITree?,
    container: ViewGroup,
    composeView: ComposeView,
    completion: CompletableDeferred<ReportResult>,
) {
    val scope = rememberCoroutineScope()
    ReporterRoot(
        capture = captureResult,
        activity = activity,
        onSubmit = { title, description, annotated, _, details, targets ->
            scope.launch {
                // Any exception from submit completes the deferred exceptionally, so show rethrows
                // it instead of waiting.
                runCatching {
                    // Metadata is always included. Every other optional part is passed only when
                    // its switch in details is on, and takeIf gives null otherwise.
                    CompanionSubmissionComposer.submit(
                        CompanionSubmissionComposer.Inputs(
                            activity = activity,
                            screenshot = annotated,
                            title = title,
                            description = description,
                            logs = details.includeLogs,
                            includeNetwork = details.includeNetwork,
                            includeMetadata = true,
                            uiTree = uiTree.takeIf { details.includeUiTree },
                            extra = attachmentName.takeIf { details.includeExtra },
                            reactTreeJson = attachmentText.takeIf { details.includeReactTree },
                            targets = targets,
                        ),
                    )
                }.onSuccess { completion.complete(it) }.onFailure { completion.completeExceptionally(it) }
                // The deferred is completed first because removing the view leaves the
                // composition, which cancels this remembered scope; by then the result is already
                // set.
                container.removeView(composeView)
            }
        },
        onCancel = {
            completion.complete(ReportResult.Cancelled("user_cancelled"))
            container.removeView(composeView)
        },
        extraText = attachmentName,
        reactTreeJson = attachmentText,
        tree = uiTree,
    )
}
