/*
 * Mounts the reporter dialog as a full-size Compose view over an Activity's content view, passing
 * the capture, attachments and UI tree; with no content view it completes the result as cancelled.
 */
package com.evrarel.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.config.ReportResult
import com.evrarel.protocol.generated.UITree
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class ComposeViewLambda(
    val activity: Activity,
    val completion: CompletableDeferred<ReportResult>,
    val captureResult: ScreenshotCapture.CaptureResult,
    val attachmentName: String?,
    val attachmentText: String?,
    val uiTree: UITree?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val container = activity.findViewById<ViewGroup?>(android.R.id.content)
        // The caller awaiting completion then gets Cancelled with reason no_content_view.
        if (container == null) {
            completion.complete(ReportResult.Cancelled(reason = "no_content_view"))
            return
        }
        var hostComposeView: androidx.compose.ui.platform.ComposeView =
            ComposeView(activity)
        // The composition is disposed once the view is detached from its window, so removing it
        // from the container ends the dialog's composition.
        hostComposeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow
        )
        hostComposeView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Copied to locals so the content lambda captures these values rather than this object.
        val localCapture = captureResult
        val localAttachmentName = attachmentName
        val localAttachmentText = attachmentText
        val localUiTree = uiTree
        hostComposeView.setContent {
            // The content gets the container and its own host view; on this path completion is not
            // completed here but handed to the content.
            ReporterDialogContent(
                activity = activity,
                captureResult = localCapture,
                attachmentName = localAttachmentName,
                attachmentText = localAttachmentText,
                uiTree = localUiTree,
                container = container,
                composeView = hostComposeView,
                completion = completion
            )
        }
        container.addView(hostComposeView)
    }
}
