/*
 * Turns ads and ad breaks into serializable snapshots, nesting each side only one level deep so
 * the link between an ad and its break never recurses.
 */
package com.valsafen.android.internal.ads.cmcd

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * By default the break is serialized with an empty ad list, which stops the cycle between ad and
 * break; a null type becomes "linear".
 */
internal fun Ad.toSerializable(adBreak: SerializableAdBreak? = this.adBreak?.toSerializable(emptyList())): SerializableAd {
    val id = id
    val type = type ?: "linear"
    // CUSTOM integrations report the custom name, or an empty string when none is set.
    val integration = if (integration == AdIntegrationKind.CUSTOM) (customIntegration ?: "") else integration.type
    val skipOffset = skipOffset
    return SerializableAd(id, adBreak, type, integration, skipOffset)
}

/**
 * Default ads are serialized with a null break, mirroring Ad.toSerializable.
 */
internal fun AdBreak.toSerializable(ads: List<SerializableAd> = this.ads.mapNotNull { it.toSerializable(null) }): SerializableAdBreak {
    val maxDuration = maxDuration
    val maxRemainingDuration = maxRemainingDuration
    val timeOffset = timeOffset
    val integration = if (integration == AdIntegrationKind.CUSTOM) (customIntegration ?: "") else integration.type
    return SerializableAdBreak(ads, maxDuration, maxRemainingDuration, timeOffset, integration)
}
