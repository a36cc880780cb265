/*
 * Describes a TheoLive stream as a TypedSource whose type is always THEOLIVE, and adds an optional
 * profile and WebRTC options. Both copy overloads build a fresh instance through the primary
 * constructor. The equals and hashCode methods extend the inherited comparison with the fixed
 * integration value and the profile.
 */
package com.valsafen.android.api.theolive

import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.dash.DashPlaybackConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.hls.HlsPlaybackConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.internal.source.SourceIntegration
import java.util.Objects

class TheoLiveSource(
    src: String,
    headers: Map<String, String>? = null,
    latencyConfiguration: LatencyConfiguration? = null,
    drm: DRMConfiguration? = null,
    val profile: String? = null,
    val webrtc: WebRTCOptions? = null
): TypedSource(
    src = src,
    drm = drm,
    type = SourceType.THEOLIVE,
    headers = headers,
    latencyConfiguration = latencyConfiguration
) {
    /**
     * Set to THEOLIVE for every instance and compared in both equals and hashCode.
     */
    private val integration: SourceIntegration = SourceIntegration.THEOLIVE

    /**
     * Delegates to the primary constructor with every optional argument left null.
     */
    private constructor() : this("")

    /**
     * Lets callers change src, headers, latency, profile and webrtc while always carrying over
     * this instance's drm; for example copy(profile = "p") keeps everything else as it is.
     */
    fun copy(
        src: String = this.src,
        headers: Map<String, String>? = this.headers,
        latencyConfiguration: LatencyConfiguration? = this.latencyConfiguration,
        profile: String? = this.profile,
        webrtc: WebRTCOptions? = this.webrtc
    ): TheoLiveSource {
        // Goes through the primary constructor, so the copy's type stays THEOLIVE.
        return TheoLiveSource(
            src = src,
            drm = this.drm,
            headers = headers,
            latencyConfiguration = latencyConfiguration,
            profile = profile,
            webrtc = webrtc
        )
    }

    /**
     * Builds the copy from src, drm, headers and latencyConfiguration as passed, plus this instance's
     * own profile and webrtc. The remaining parameters are not passed to the new instance.
     */
    override fun copy(
        src: String,
        drm: DRMConfiguration?,
        type: SourceType?,
        headers: Map<String, String>?,
        liveOffset: Double?,
        ssai: SsaiDescription?,
        hlsDateRange: Boolean?,
        timeServer: String?,
        lowLatency: Boolean?,
        latencyConfiguration: LatencyConfiguration?,
        hls: HlsPlaybackConfiguration?,
        dash: DashPlaybackConfiguration?,
        cmcdTransmissionMode: CMCDTransmissionMode
    ): TheoLiveSource {
        return TheoLiveSource(
            src = src,
            drm = drm,
            headers = headers,
            latencyConfiguration = latencyConfiguration,
            profile = profile,
            webrtc = webrtc
        )
    }


    /**
     * Two sources that differ only in webrtc compare equal, since webrtc is never checked here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TheoLiveSource) return false
        if (!super.equals(other)) return false

        if (integration != other.integration) return false
        if (profile != other.profile) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal sources get equal hash codes.
     */
    override fun hashCode(): Int {
        return Objects.hash(super.hashCode(), integration, profile)
    }
}
