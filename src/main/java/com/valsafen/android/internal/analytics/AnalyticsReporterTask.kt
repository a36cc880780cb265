package com.valsafen.android.internal.analytics

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.license.LicenseData
import com.valsafen.android.internal.util.Codecs as Encoders
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * @exclude
 * Represents the analytics sending task
 */
internal class AnalyticsReporterTask(private val reporterAPI: ReporterApi, event: Event, private val impressionId: String?, private val licenseData: LicenseData) {

    /**
     * Each task carries exactly one event, so every report holds a single-element event list.
     */
    private val events: List<Event> = listOf(event)
    private var sourceType: SourceType? = null

    interface Callback {
        fun onException(exception: ValsaFenException, report: AnalyticsReport?)
        fun onReportSent(report: AnalyticsReport?)
    }

    init {
        // Only impression events carry a source type; for every other event the report's mime type
        // falls back to "unknown".
        if (event.eventType == EventType.NEW_IMPRESSION) {
            sourceType = (event as ImpressionEvent).sourceType
        }
    }

    /**
     * Sends the analytics report
     *
     * @param dispatcher the dispatcher to send the report on
     * @param callback optional callback to notify result
     */
    fun sendReport(dispatcher: CoroutineDispatcher, callback: Callback?) {
        // A new scope is created per call and nothing keeps the job, so the send cannot be
        // cancelled and the caller never waits on it. A report that can't be built or encoded
        // stops there and is reported to onException.
        CoroutineScope(dispatcher).launch(CoroutineExceptionHandler { _, e ->
            callback?.onException(ValsaFenException(ErrorCode.NETWORK_ERROR, "Failed to send analytics report", e), null)
        }) {
            val report = AnalyticsReport(
                    reportingTime = System.currentTimeMillis(),
                    sessionId = reporterAPI.sessionId,
                    licenseKey = licenseData.encodeKey(),
                    version = "11.7.0",
                    impressionId = impressionId,
                    mimeType =  sourceType,
                    events =  events
            )

            val json = report.serialize()
            val encodedBody: String? = Encoders.http.encode(json)

            var success = reporterAPI.sendReport(encodedBody!!, ANALYTICS_URI)
            // The proxy is tried only after the first endpoint reports failure, so a report is
            // sent at most twice.
            if (!success) {
                // fall back to the CloudFront proxy if the direct endpoint can not be reached
                success = reporterAPI.sendReport(encodedBody!!, ANALYTICS_CLOUDFRONT_URI)
            }
            // Callbacks run on the given dispatcher's thread, not the caller's.
            if (success) {
                callback?.onReportSent(report)
            } else {
                val exception = ValsaFenException(ErrorCode.NETWORK_ERROR, "Failed to send analytics report")
                callback?.onException(exception, report)
            }
        }
    }

    companion object Companion {
        const val ANALYTICS_URI = "https://license.vendor.example"
        const val ANALYTICS_CLOUDFRONT_URI = "https://licensing.vendor.example/t"
    }
}
