/*
 * Turns a V1 discovery JSON string into a ChannelDistribution. tryParseDiscoveryResponseV1
 * deserializes the text with GsonProvider, then asDistributionInternal copies the channel fields
 * and rebuilds each endpoint. Each endpoint's src is routed into the HESP or HLS slot according to
 * its type.
 */
package com.valsafen.android.internal.theolive.model.channel

import com.google.gson.JsonSyntaxException
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.internal.util.gson.GsonProvider

internal fun DiscoveryV1Response.asDistributionInternal(): ChannelDistribution {
    return ChannelDistribution(
        id = id,
        externalId = externalId,
        name = name,
        // source of the first endpoint, if any
        endpoints.firstOrNull()?.src,
        targetLatency = customization?.targetLatency
            ?: endpoints.mapNotNull { it.targetLatency }.minOrNull(),
        maxBitrate = maxMobileBitrate,
        endpoints = endpoints.map { endpoint ->
            val src = if (endpoint.type == DiscoveryV1Response.EndpointType.THEO_LIVE) endpoint.src else null
            // An explicit hlsSrc takes precedence, and an HLS-typed endpoint falls back to its
            // src, so a theo.live endpoint without hlsSrc gets no HLS source.
            Endpoint(
                hespSrc = src,
                millicastSrc = endpoint.millicastSrc,
                hlsSrc = endpoint.hlsSrc
                    ?: if (endpoint.type == DiscoveryV1Response.EndpointType.HLS) endpoint.src else null,
                null,
                null,
                null,
                null,
                weight = endpoint.weight,
                1,
                contentProtection = endpoint.contentProtection,
                null,
                targetLatency = endpoint.targetLatency
            )
        },
        parameters = null,
        cmcdEventModeEndpoints = emptyList(),
        dvrWindowSeconds = dvrWindowSeconds
    )
}

internal fun tryParseDiscoveryResponseV1(rawResponse: String): ChannelDistribution? {
    // Only JsonSyntaxException becomes null; any other exception from parsing or mapping
    // propagates to the caller.
    return try {
        GsonProvider.fromJson(rawResponse, DiscoveryV1Response::class.java).asDistributionInternal()
    } catch (e: JsonSyntaxException) {
        null
    }
}
