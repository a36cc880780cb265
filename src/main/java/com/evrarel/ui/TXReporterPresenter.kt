/*
 * Runs one reporter session: flags presenting, checks the capture gate, captures a masked
 * screenshot and UI tree, and shows the dialog. The finally block clears the flag, and a null
 * result falls back to Cancelled with reason presenter_failed.
 */
package com.evrarel.ui

import android.app.Activity
import com.evrarel.EvraRel
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.capture.SensitiveRectRegistry
import com.evrarel.capture.UITreeCapture
import com.evrarel.config.ReportResult
import com.evrarel.envelope.InternalLogger

internal class TXReporterPresenter {
    suspend fun openReporter(activity: Activity): ReportResult {
        EvraRel.report.__setPresenting(true)
        var result: ReportResult? = null
        try
        {
            // When the capture gate is off, nothing is captured and the reason is kill_switch.
            if (!EvraRel.captureGate) {
                result = ReportResult.Cancelled(reason = "kill_switch")
            } else
            {

                val (attachmentName, attachmentText) = EvraRel.consumePendingAttachments()
                // Null or empty names become null; a name of only spaces passes through unchanged.
                val nonBlankAttachmentName = if (attachmentName.isNullOrEmpty())
                {
                    null
                } else
                {
                    attachmentName
                }


                // Sensitive rects are collected in window coordinates before capture so the
                // screenshot can mask them.
                val rectsForMask = SensitiveRectRegistry.collectInWindowCoords(activity)
                val capture = ScreenshotCapture.captureBeforeReporter(activity, rectsForMask)

                // A null capture skips the UI tree and dialog and yields capture_failed.
                if (capture != null) {
                    val uiTree = UITreeCapture.captureForActivity(activity)
                    result = ReporterDialog.show(
                        activity = activity,
                        capture = capture,
                        attachmentName = nonBlankAttachmentName,
                        attachmentText = attachmentText,
                        uiTree = uiTree
                    )
                } else {
                    result = ReportResult.Cancelled(reason = "capture_failed")
                }
            }
        } catch (t: Throwable) {
            // Any throwable is logged and not rethrown; if it came before result was assigned, the
            // presenter_failed fallback applies.
            InternalLogger.recordSafeWrapFailure("presenter", t)
        }finally
        {
            EvraRel.report.__setPresenting(false)
        }
        return result ?:ReportResult.Cancelled(reason = "presenter_failed")
    }
}
