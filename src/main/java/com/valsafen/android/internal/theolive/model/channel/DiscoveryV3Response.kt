/*
 * Describes a channel discovery response that kotlinx.serialization decodes, holding the channel,
 * its weighted endpoints, optional CMCD settings and per-key latencies. Properties with default
 * values may be absent from the input and then take that default. For example, a missing latencies
 * object becomes an empty map.
 */
package com.valsafen.android.internal.theolive.model.channel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryV3Response(
    val id: String,
    val externalId: String? = null,
    val name: String,
    val organizationId: String,
    val deleted: Boolean,
    val targetLatency: Double?,
    val endpoints: List<Endpoint>,
    val cmcd: CmcdResponse?,
    val latencies: Map<String, Int> = emptyMap(),
) {
    /**
     * src uses a custom serializer because EndpointSource is a sealed interface, and its Simple
     * variant has no serializer of its own.
     */
    @Serializable
    data class Endpoint(
        @Serializable(with = EndpointSourceSerializer::class)
        val src: EndpointSource,
        val srcType: EndpointSourceType,
        val weight: Int,
        val priority: Int,
        val provider: String? = null,
        val cdn: String? = null,
        val contentProtection: ChannelDrmConfigResponse? = null,
        val adSrc: String? = null,
    ) {
        internal companion object;
    }

    /**
     * Has exactly two variants: Millicast, a structured object, and Simple, which wraps one
     * string.
     */
    sealed interface EndpointSource {
        @Serializable
        data class Millicast(
            val name: String,
            val accountId: String,
            val subscriberToken: String?,
            val directorUrl: String?,
            val webrtc: WebRTCOptionsV3?
        ) : EndpointSource {
            internal companion object
        }

        data class Simple(val value: String) : EndpointSource
    }

    @Serializable
    enum class EndpointSourceType {
        @SerialName("hls")
        HLS,

        @SerialName("hesp")
        HESP,

        @SerialName("hlsMpegTs")
        HLS_MPEG_TS,

        @SerialName("millicast")
        MILLICAST,

        @SerialName("dai")
        DAI;

        internal companion object
    }

    @Serializable
    data class WebRTCOptionsV3(
        val playoutDelayMs: PlayoutDelayV3? = null,
    ) {
        internal companion object
    }

    @Serializable
    data class CmcdResponse(
        val endpoints: List<String>
    ) {
        internal companion object
    }

    /**
     * integration is required, while each DRM system's config may be left out and becomes null.
     */
    @Serializable
    data class ChannelDrmConfigResponse(
        val integration: String,
        val widevine: DrmConfig? = null,
        val playready: DrmConfig? = null,
        val fairplay: DrmConfig? = null,
    ) {
        internal companion object
    }

    @Serializable
    data class DrmConfig(
        val licenseUrl: String? = null,
        val certificateUrl: String? = null,
    ) {
        internal companion object
    }

    /**
     * Both bounds are required whenever a playout delay object is present.
     */
    @Serializable
    data class PlayoutDelayV3(
        val minimum: Int,
        val maximum: Int
    ) {
        internal companion object
    }

    internal companion object
}
