/*
 * Entry point to a player's ads. Integrators schedule ad descriptions, skip the current ad, and
 * read the playing break and its ads. They also register custom server-side integrations by id and
 * add listeners for AdEvent keys such as those in AdsEventTypes. OMID friendly obstructions are
 * managed through omid.
 */
package com.valsafen.android.api.ads

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.source.addescription.AdDescription

/**
 * The player's ads API: dispatches the ad events of every ad integration.
 */
interface Ads : EventDispatcher<AdEvent<*>> {
    /** The friendly obstructions that the ad integrations report to OMID. */
    val omid: Omid

    /** Whether an ad break is playing. */
    val isPlaying: Boolean

    /**
     * Nullable, so callers must allow for there being no current break.
     */
    val currentAdBreak: AdBreak?

    val currentAds: List<Ad>

    /** Hands the ad description to the ad integrations. */
    fun schedule(adDescription: AdDescription?)

    /** Skips the current ad. */
    fun skip()

    /**
     * Registers a custom server-side ad integration: [handlerFactory] gets the integration's
     * controller and returns the integrator's handler.
     */
    fun registerServerSideIntegration(integrationId: String, handlerFactory: (ServerSideAdIntegrationController) -> ServerSideAdIntegrationHandler)
}
