/*
 * Describes one ad the same way whichever integration produced it. Linear and non-linear ads
 * extend it, and adBreak is never null, so every ad links back to its break.
 */
package com.valsafen.android.api.ads

import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * An ad of an ad break.
 */
interface Ad {
    val id: String?
    val type: String?
    val adBreak: AdBreak
    val companions: List<CompanionAd>
    /** Seconds after which the ad can be skipped; -1 when it cannot. */
    val skipOffset: Int
    val integration: AdIntegrationKind
    /** The name of a custom integration, null for the built-in ones. */
    val customIntegration: String?
    val customData: Any?
}
