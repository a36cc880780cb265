package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest

/**
 * Pending ads request object containing the [AdsRequest] and the scheduled time offset for
 * this ads request.
 *
 * @property adsRequest IMA ads request object to be pending before ads manager is loaded.
 * @property scheduledTimeOffset time offset at which the ads are scheduled.
 */
internal class PendingAdsRequest(
    val adsRequest: AdsRequest,
    val renderingSettings: AdsRenderingSettings?,
    val scheduledTimeOffset: Double?
) {

    /**
     * Value equality over all three fields, so equal requests match as map keys or in sets.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingAdsRequest) return false

        if (adsRequest != other.adsRequest) return false
        if (renderingSettings != other.renderingSettings) return false
        // Two null offsets count as equal.
        if (scheduledTimeOffset != other.scheduledTimeOffset) return false

        return true
    }

    /**
     * Kept in step with equals; null fields add 0.
     */
    override fun hashCode(): Int {
        var result = adsRequest.hashCode()
        result = 31 * result + (renderingSettings?.hashCode() ?: 0)
        result = 31 * result + (scheduledTimeOffset?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PendingAdsRequest(adsRequest=$adsRequest, adsRenderingSettings=$renderingSettings, scheduledTimeOffset=$scheduledTimeOffset)"
    }

}
