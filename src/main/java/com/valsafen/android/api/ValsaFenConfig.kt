/*
 * Describes a player's configuration. The interface exposes read-only values, some with defaults,
 * and its Builder collects them through chained setters before build hands them to
 * ValsaFenConfigImpl. A built config keeps its own read-only copy of the per-integration settings,
 * so later builder calls leave it unchanged, and one builder can build several configs.
 */
package com.valsafen.android.api

import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.pip.PipConfiguration
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.ValsaFenConfigImpl

/**
 * The configuration a player is created with.
 */
interface ValsaFenConfig {
    /** Whether subtitles fall back to the system caption style for what the player's style leaves unset. */
    val useSystemCaptionStyle: Boolean

    /** Whether the DRM of every source may use several sessions, as with key rotation. */
    val isMultiSession: Boolean

    /** The retry and timeout settings of the player's requests; null for the defaults. */
    val network: NetworkConfiguration?

    /** Whether video plays in tunneled mode where the device supports it. */
    val isTunnelingEnabled: Boolean

    /** Whether the EXT-X-DATERANGE tags of HLS streams become cues. */
    val hlsDateRange: Boolean

    /** The live-channel settings; null for the defaults. */
    val theoLive: THEOLiveConfig? get() = null

    /** The licence, as the vendor gave it; null for none. */
    val license: String? get() = null

    /** Where the licence is fetched from; null for none. */
    val licenseUrl: String? get() = null

    /** The picture-in-picture settings; null for none. */
    val pip: PipConfiguration? get() = null

    /** Whether the view adds every integration whose factory is on the class path. */
    val isAutoIntegrations: Boolean get() = false

    /** The CMCD settings of every source; null for none. */
    val cmcd: CMCDConfiguration? get() = null

    /** Builds a [ValsaFenConfig]; what is not set keeps its default. */
    class Builder {
        /**
         * Builder defaults: every flag is false except auto integrations, and every optional
         * setting is null.
         */
        private var isMultiSession = false
        private var license: String? = null
        private var licenseUrl: String? = null
        private var pip: PipConfiguration? = null
        private var network: NetworkConfiguration? = null
        private var theoLive: THEOLiveConfig? = null
        /**
         * Holds one untyped configuration per IntegrationType; a reader has to cast the value to
         * the type that integration expects.
         */
        private val integrationConfigurations = mutableMapOf<IntegrationType, Any>()
        /**
         * True here while the interface default is false. A config from the Builder therefore
         * turns auto integrations on unless autoIntegrations(false) is called, and ValsaFenView's
         * default config gets it too.
         */
        private var isAutoIntegrations = true
        private var isTunnelingEnabled = false
        private var useSystemCaptionStyle = false
        private var cmcd: CMCDConfiguration? = null
        private var hlsDateRange = false

        /**
         * Each setter updates one field and returns this builder through apply, for chaining; the
         * last call for a field wins.
         */
        fun multiSession(multiSession: Boolean) = apply { isMultiSession = multiSession }
        fun license(license: String?) = apply { this.license = license }
        fun licenseUrl(licenseUrl: String?) = apply { this.licenseUrl = licenseUrl }
        fun pip(pip: PipConfiguration?) = apply { this.pip = pip }
        fun network(network: NetworkConfiguration?) = apply { this.network = network }
        fun theoLive(theoLive: THEOLiveConfig?) = apply { this.theoLive = theoLive }
        /**
         * A second call for the same type replaces the earlier configuration.
         */
        fun integrationConfiguration(type: IntegrationType, configuration: Any) = apply { integrationConfigurations[type] = configuration }
        fun autoIntegrations(autoIntegrations: Boolean) = apply { isAutoIntegrations = autoIntegrations }
        fun tunnelingEnabled(tunnelingEnabled: Boolean) = apply { isTunnelingEnabled = tunnelingEnabled }
        fun useSystemCaptionStyle(useSystemCaptionStyle: Boolean) = apply { this.useSystemCaptionStyle = useSystemCaptionStyle }
        fun cmcd(cmcd: CMCDConfiguration?) = apply { this.cmcd = cmcd }
        fun hlsDateRange(hlsDateRange: Boolean) = apply { this.hlsDateRange = hlsDateRange }

        /**
         * Arguments go by position, so their order here has to match ValsaFenConfigImpl's
         * constructor; toMap copies the integration settings.
         */
        fun build(): ValsaFenConfig = ValsaFenConfigImpl(
            isMultiSession, license, licenseUrl, pip, network, theoLive, integrationConfigurations.toMap(),
            isAutoIntegrations, isTunnelingEnabled, useSystemCaptionStyle, cmcd, hlsDateRange,
        )
    }
}
