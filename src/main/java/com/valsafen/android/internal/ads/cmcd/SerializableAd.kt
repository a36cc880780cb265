/*
 * Serializable form of an ad, with its type and integration already resolved to plain strings.
 */
package com.valsafen.android.internal.ads.cmcd

import kotlinx.serialization.Serializable

@Serializable
internal class SerializableAd(val id: String?, val adBreak: SerializableAdBreak?, val type: String, val integration: String, val skipOffset: Int)
