package com.valsafen.android.internal.analytics

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.license.LicenseHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.UUID

internal class AnalyticsReporter(
        private val licenseHolder: LicenseHolder,
        private val reporterAPI: ReporterApi = ReporterApi(),
        private val dispatcher: CoroutineDispatcher = Dispatchers.IO) {

    private var sequenceNumber: Int = 0
    private var impressionId: String? = null

    /**
     * Send the event together with optional result callback
     *
     * @param event the Event to be send to the analytics service
     * @param callback the callback to be run after report has been completed.
     */
    fun sendEvent(event: Event, callback: AnalyticsReporterTask.Callback?) {
        // A new impression, or the first event ever sent, starts a fresh impression id and
        // restarts numbering at 0.
        if (event.eventType == EventType.NEW_IMPRESSION || impressionId == null) {
            impressionId = UUID.randomUUID().toString()
            sequenceNumber = 0
        }

        // Numbers are assigned even when no license is present and nothing is sent, so gaps in the
        // sequence can appear.
        event.sequenceNumber = sequenceNumber++.toLong()

        // fire sending task only when a license is provided
        val licenseData = licenseHolder.license
        // Without a license the event is dropped silently and the callback is never called.
        if (licenseData != null) {
            val reporterTask = AnalyticsReporterTask(reporterAPI, event, impressionId, licenseData)
            reporterTask.sendReport(dispatcher, callback)
        }
    }

    /**
     * Send error event
     *
     * @param error string describing the error
     * @param callback the callback to be run after report has been completed.
     */
    fun reportError(error: String, currentTime: Long, callback: AnalyticsReporterTask.Callback?) {
        val errorEvent = PlayerErrorEvent(error, currentTime)
        sendEvent(errorEvent, callback)
    }

    /**
     * Send license error event
     *
     * @param error string describing the error
     * @param callback the callback to be run after report has been completed.
     */
    fun reportLicenseError(error: String, callback: AnalyticsReporterTask.Callback?) {
        val licenseErrorEvent = LicenseErrorEvent(error)
        sendEvent(licenseErrorEvent, callback)
    }

    /**
     * Send new impression event while updates the impression id
     *
     * @param source of the content
     * @param sourceType of the content being played
     * @param callback the callback to be run after report has been completed.
     */
    fun reportNewImpression(source: String, sourceType: SourceType?, callback: AnalyticsReporterTask.Callback?) {
        val newImpressionEvent = ImpressionEvent(source, sourceType)
        val license = licenseHolder.license // only send new impression if client has access to the analytics service
        // Impressions also need the license to allow them; error events are sent whenever any
        // license exists.
        if (license != null && license.sendImpressions) {
            sendEvent(newImpressionEvent, callback)
        }
    }

    /**
     * Send new ads impression event
     *
     * @param callback the callback to be run after report has been completed.
     */
    fun reportNewTheoAdsImpression(callback: AnalyticsReporterTask.Callback?) {
        val newImpressionEvent = TheoAdsImpressionEvent()
        val license = licenseHolder.license // only send new impression if client has access to the analytics service
        // Ads impressions do not reset the impression id or the numbering, unlike regular
        // impressions.
        if (license != null && license.sendImpressions) {
            sendEvent(newImpressionEvent, callback)
        }
    }

    fun getImpressionId(): String? {
        return impressionId
    }

    fun getSequenceNumber(): Int {
        return sequenceNumber
    }
}
