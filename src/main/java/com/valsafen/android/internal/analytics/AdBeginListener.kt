package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdBeginEvent
import com.valsafen.android.api.event.ads.AdIntegrationKind

internal class AdBeginListener(private val playerAnalytics: PlayerAnalytics) : EventListener<AdBeginEvent> {
    override fun handleEvent(event: AdBeginEvent) {
        // A null ad or integration fails the comparison, so only THEOads ad starts are
        // reported.
        if (event.ad?.integration == AdIntegrationKind.THEO_ADS) {
            playerAnalytics.reporter.reportNewTheoAdsImpression(null)
        }
    }
}
