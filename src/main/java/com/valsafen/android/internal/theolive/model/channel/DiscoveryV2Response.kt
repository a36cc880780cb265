/*
 * Describes the V2 discovery payload, which, unlike V1, carries a single targetLatency and
 * maxBitrate, ready-built Endpoint objects, and an optional string parameters map.
 */
package com.valsafen.android.internal.theolive.model.channel

import com.valsafen.android.api.theolive.Endpoint

@Suppress("PropertyName")
internal data class DiscoveryV2Response(
    val id: String,
    val externalId: String?,
    val name: String,
    val targetLatency: Double?,
    val maxBitrate: Int?,
    val endpoints: List<Endpoint>,
    val parameters: Map<String, String>?,
    val dvrWindowSeconds: Int?
)
