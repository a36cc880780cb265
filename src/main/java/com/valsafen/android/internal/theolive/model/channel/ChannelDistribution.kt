package com.valsafen.android.internal.theolive.model.channel

/**
 * The distribution a discovery answer gives, whatever its version: the V2 and V3 parsers make it
 * as [DistributionInternal], and so does the V1 mapper.
 */
internal typealias ChannelDistribution = DistributionInternal
