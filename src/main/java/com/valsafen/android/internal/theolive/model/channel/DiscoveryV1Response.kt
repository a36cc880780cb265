/*
 * Models the V1 discovery JSON that Gson fills reflectively. Nested data classes describe
 * endpoints, insights and customization, and the enums bind lowercase JSON strings to constants
 * through @SerializedName. asDistributionInternal reads this shape to build a ChannelDistribution.
 */
package com.valsafen.android.internal.theolive.model.channel

import com.google.gson.annotations.SerializedName
import com.valsafen.android.api.theolive.ContentProtectionConfiguration
import com.valsafen.android.api.theolive.EndpointMillicastSource

@Suppress("PropertyName")
data class DiscoveryV1Response(
    val id: String,
    val externalId: String?,
    val name: String,
    val mode: ChannelMode,
    val deleted: Boolean?,
    val endpoints: List<ChannelEndpoint>,
    val insights: ChannelInsights?,
    val maxMobileBitrate: Int?,
    val customization: PublicationCustomization?,
    val dvrWindowSeconds: Int?
) {
    /**
     * The type decides where the mapper puts src: THEO_LIVE feeds hespSrc, and HLS feeds the
     * hlsSrc fallback.
     */
    enum class EndpointType {
        @SerializedName("theo.live")
        THEO_LIVE,

        @SerializedName("hls")
        HLS
    }

    enum class ChannelMode {
        @SerializedName("demo")
        DEMO,

        @SerializedName("locked")
        LOCKED,

        @SerializedName("production")
        PRODUCTION,

        @SerializedName("promotional")
        PROMOTIONAL
    }

    /**
     * weight, contentProtection and targetLatency pass unchanged into Endpoint, and targetLatency
     * also feeds the channel-level minimum.
     */
    data class ChannelEndpoint(
        val src: String,
        val hlsSrc: String?,
        val millicastSrc: EndpointMillicastSource?,
        val type: EndpointType,
        val weight: Int,
        val contentProtection: ContentProtectionConfiguration?,
        val targetLatency: Double?
    )

    data class ChannelInsights(
        val enabled: Boolean?
    )

    /**
     * When present, this targetLatency overrides every endpoint latency in the mapper.
     */
    data class PublicationCustomization(
        val autoplay: Boolean,
        val targetLatency: Double?
    )
}
