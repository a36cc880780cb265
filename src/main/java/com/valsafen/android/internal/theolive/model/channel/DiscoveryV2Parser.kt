package com.valsafen.android.internal.theolive.model.channel

import com.google.gson.JsonSyntaxException
import com.valsafen.android.internal.util.gson.GsonProvider

/**
 * Returns null when the body is not valid JSON, so callers can fall back to another format; other
 * exceptions still propagate.
 */
internal fun tryParseDiscoveryResponseV2(rawResponse: String): DistributionInternal? {
    try {
        return mapChannelV2(GsonProvider.fromJson(rawResponse, DiscoveryV2Response::class.java))
    } catch (e: JsonSyntaxException) {
        return null
    }
}

/**
 * CMCD endpoints are always empty because the V2 response carries none.
 */
private fun mapChannelV2(channel: DiscoveryV2Response): DistributionInternal {
    return DistributionInternal(
        id = channel.id,
        externalId = channel.externalId,
        name = channel.name,
        // The first endpoint's source, preferring HESP, then HLS, then HLS MPEG-TS
        url = channel.endpoints.firstOrNull()?.let { e ->
            e.hespSrc ?: e.hlsSrc ?: e.hlsMpegTsSrc
        },
        maxBitrate = channel.maxBitrate,
        targetLatency = channel.targetLatency,
        dvrWindowSeconds = channel.dvrWindowSeconds,
        endpoints = channel.endpoints,
        parameters = channel.parameters,
        cmcdEventModeEndpoints = emptyList(),
    )
}
