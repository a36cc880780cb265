/*
 * Holds one parsed distribution in a single shape, built by both the V2 and V3 discovery parsers.
 */
package com.valsafen.android.internal.theolive.model.channel

import com.valsafen.android.api.player.theolive.Channel
import com.valsafen.android.api.theolive.Distribution
import com.valsafen.android.api.theolive.Endpoint

/**
 * Implements both Channel and Distribution, so one parsed object serves either API.
 */
internal data class DistributionInternal(
    override val id: String,
    override val externalId: String?,
    override val name: String,
    override val url: String?,
    val cmcdEventModeEndpoints: List<String>,
    val targetLatency: Double?,
    val maxBitrate: Int?,
    val endpoints: List<Endpoint>,
    val parameters: Map<String, String>?,
    val dvrWindowSeconds: Int?,
) : Channel, Distribution
