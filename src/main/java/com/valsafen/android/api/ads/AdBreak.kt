/*
 * Describes a scheduled group of ads and links both ways with Ad: the break lists its ads, and
 * each ad names this break through adBreak. Times are Int seconds, but the remaining duration is a
 * Double.
 */
package com.valsafen.android.api.ads

import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * A group of ads played at one point of the content.
 */
interface AdBreak {
    val ads: List<Ad>
    val id: String?
    /** Where the break plays in the content, in seconds. */
    val timeOffset: Int
    /** The longest the break may last, in seconds; -1 when unknown. */
    val maxDuration: Int
    /** Seconds left of the break; -1 when unknown. */
    val maxRemainingDuration: Double
    val integration: AdIntegrationKind
    val customIntegration: String?
    val customData: Any?
}
