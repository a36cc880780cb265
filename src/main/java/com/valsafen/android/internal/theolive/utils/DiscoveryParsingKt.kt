package com.valsafen.android.internal.theolive.utils

import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.theolive.model.channel.ChannelDistributionMapper
import com.valsafen.android.internal.theolive.model.channel.DiscoveryV2Parser
import com.valsafen.android.internal.theolive.model.channel.DiscoveryV3Parser

/**
 * The parser is chosen by version; a null result is passed back unchanged and makes
 * ChannelDeferred try its next base URL.
 */
internal fun tryParseDiscoveryResponse(
    rawResponse: String,
    version: ApiVersion
): ChannelDistribution? {
    return when (version) {
        ApiVersion.V3 -> DiscoveryV3Parser.tryParseDiscoveryResponseV3(rawResponse)
        ApiVersion.V2 -> DiscoveryV2Parser.tryParseDiscoveryResponseV2(rawResponse)
        ApiVersion.V1 -> ChannelDistributionMapper.tryParseDiscoveryResponseV1(rawResponse)
    }
}
