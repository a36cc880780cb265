/*
 * Serializable form of an ad break, holding its ads, timing limits and integration name as a
 * string.
 */
package com.valsafen.android.internal.ads.cmcd

import kotlinx.serialization.Serializable

@Serializable
internal class SerializableAdBreak(val ads: List<SerializableAd>, val maxDuration: Int, val maxRemainingDuration: Double, val timeOffset: Int, val integration: String)
