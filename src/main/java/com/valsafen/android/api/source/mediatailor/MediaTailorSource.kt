/*
 * Builds a typed source for MediaTailor streams with server-side ad insertion, adding an ads
 * parameter map on top of the fields that TypedSource holds. The public constructor, both copy
 * overloads and the Builder all end in that one constructor, which wraps adsParams read-only. The
 * copy overload inherited from TypedSource has no adsParams argument, so it carries this
 * instance's map forward. Equality and hashing combine the TypedSource result with the integration
 * marker and adsParams, so sources that differ only in ads parameters are unequal.
 */
package com.valsafen.android.api.source.mediatailor

import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.dash.DashPlaybackConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.hls.HlsPlaybackConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.internal.source.SourceIntegration

import java.util.Collections
import java.util.Objects

/**
 * A typed source for AWS MediaTailor sources with Server-Side Ad Insertion (SSAI).
 */
public class MediaTailorSource : TypedSource {
    /**
     * Set to MEDIATAILOR for every instance; it feeds equals and hashCode.
     */
    private val integration: SourceIntegration = SourceIntegration.MEDIATAILOR
    /**
     * Null means no ads parameters were given; otherwise it holds the read-only wrapper built in
     * the constructor.
     */
    public val adsParams: Map<String, String>?

    public constructor(
        src: String,
        drm: DRMConfiguration? = null,
        type: SourceType? = null,
        headers: Map<String, String>? = null,
        liveOffset: Double? = null,
        ssai: SsaiDescription? = null,
        hlsDateRange: Boolean? = null,
        timeServer: String? = null,
        lowLatency: Boolean? = null,
        latencyConfiguration: LatencyConfiguration? = null,
        hls: HlsPlaybackConfiguration? = null,
        dash: DashPlaybackConfiguration? = null,
        cmcdTransmissionMode: CMCDTransmissionMode = CMCDTransmissionMode.DISABLED,
        adsParams: Map<String, String>? = null,
    ) : super(
        src, drm, type, headers, liveOffset, ssai, hlsDateRange, timeServer, lowLatency,
        latencyConfiguration, hls, dash,
        cmcdTransmissionMode = cmcdTransmissionMode
    ) {
        // Callers reading adsParams can't put or remove entries through this reference; a null map
        // stays null rather than becoming empty.
        this.adsParams = adsParams?.let { Collections.unmodifiableMap(it) }
    }

    // Argument-less constructor with an empty source URL.
    private constructor() : this("")

    /**
     * Each default is the current field, so copy(adsParams = mapOf("a" to "1")) keeps src, drm and
     * the rest and replaces only the ads parameters.
     */
    public fun copy(
        src: String = this.src,
        drm: DRMConfiguration? = this.drm,
        type: SourceType? = this.type,
        headers: Map<String, String>? = this.headers,
        liveOffset: Double? = this.liveOffset,
        ssai: SsaiDescription? = this.ssai,
        hlsDateRange: Boolean? = this.isHlsDateRange,
        timeServer: String? = this.timeServer,
        lowLatency: Boolean? = this.isLowLatency,
        latencyConfiguration: LatencyConfiguration? = this.latencyConfiguration,
        hls: HlsPlaybackConfiguration? = this.hls,
        dash: DashPlaybackConfiguration? = this.dash,
        cmcdTransmissionMode: CMCDTransmissionMode = this.cmcdTransmissionMode,
        adsParams: Map<String, String>? = this.adsParams,
    ): MediaTailorSource {
        // Going through the constructor wraps the new adsParams read-only again.
        return MediaTailorSource(
            src = src,
            drm = drm,
            type = type,
            headers = headers,
            liveOffset = liveOffset,
            ssai = ssai,
            hlsDateRange = hlsDateRange,
            timeServer = timeServer,
            lowLatency = lowLatency,
            hls = hls,
            latencyConfiguration = latencyConfiguration,
            dash = dash,
            cmcdTransmissionMode = cmcdTransmissionMode,
            adsParams = adsParams
        )
    }

    /**
     * Serves callers that hold a TypedSource; the result is still a MediaTailorSource, and this
     * instance's adsParams are kept because the base signature has no slot for them.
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
        cmcdTransmissionMode: CMCDTransmissionMode,
    ): TypedSource {
        return copy(
            src, drm, type, headers, liveOffset, ssai, hlsDateRange, timeServer, lowLatency,
            latencyConfiguration, hls, dash, cmcdTransmissionMode, adsParams
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTailorSource) return false
        // The base comparison covers all TypedSource fields before the MediaTailor-specific ones
        // are checked.
        if (!super.equals(other)) return false
        if (integration != other.integration) return false
        if (adsParams != other.adsParams) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, so equal sources give equal hashes.
        return Objects.hash(super.hashCode(), integration, adsParams)
    }

    public class Builder(src: String) : TypedSource.Builder(src) {
        private var adsParams: Map<String, String>? = null
        /**
         * Stores the map as given; it is only wrapped read-only when build passes it to the
         * constructor.
         */
        public fun adsParams(adsParams: Map<String, String>): Builder {
            this.adsParams = adsParams
            return this
        }

        /**
         * Leaving adsParams unset passes null, so the built source reports no ads parameters.
         */
        override fun build(): MediaTailorSource {
            return MediaTailorSource(
                src, drm, type, headers, liveOffset, ssai, hlsDateRange, timeServer,
                lowLatency, latencyConfiguration, hls, dash, cmcdTransmissionMode, adsParams
            )
        }
    }
}
