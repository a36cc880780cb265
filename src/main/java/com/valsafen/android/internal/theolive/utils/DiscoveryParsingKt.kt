/*
 * Chooses the parser for a discovery reply by API version and returns its ChannelDistribution, or
 * null. Because the when is an exhaustive expression, adding a value to ApiVersion needs a
 * matching branch here before this compiles.
 */
package com.valsafen.android.internal.theolive.utils

import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.theolive.model.channel.tryParseDiscoveryResponseV1
import com.valsafen.android.internal.theolive.model.channel.tryParseDiscoveryResponseV2
import com.valsafen.android.internal.theolive.model.channel.tryParseDiscoveryResponseV3

internal fun tryParseDiscoveryResponse(
    rawResponse: String,
    version: ApiVersion
): ChannelDistribution? {
    return when (version) {
        ApiVersion.V3 -> tryParseDiscoveryResponseV3(rawResponse)
        ApiVersion.V2 -> tryParseDiscoveryResponseV2(rawResponse)
        ApiVersion.V1 -> tryParseDiscoveryResponseV1(rawResponse)
    }
}
