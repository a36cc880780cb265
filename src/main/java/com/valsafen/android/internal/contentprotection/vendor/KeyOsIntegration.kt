/*
 * Adds vendor headers to license requests, with a separate integration built for PlayReady and for
 * Widevine. register puts both factories on the global under one integration id. Each factory
 * passes in the matching per-key-system section of the configuration along with a fallback URL.
 * onLicenseRequest then merges the per-key-system and shared settings into headers before handing
 * the request to the base class.
 */
package com.valsafen.android.internal.contentprotection.vendor

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration

import kotlin.jvm.JvmStatic

/**
 * keySystemConfiguration is the playready or widevine section of drmConfiguration and may be null.
 * In that case only the shared settings apply.
 */
class KeyOsIntegration(
    private val drmConfiguration: KeyOSDRMConfiguration,
    private val keySystemConfiguration: KeyOSKeySystemConfiguration?,
    private val defaultLicenseUrl: String,
) : ContentProtectionIntegration() {

    /**
     * The authorization header is copied from integrationParameters only when that entry is a
     * String; any other value type, or a missing entry, adds nothing.
     */
    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        // A per-key-system customdata overrides the shared one. With widevine.customdata "a" and
        // shared "b", the header is "a"; if the widevine section or its customdata is null, it is
        // "b".
        val customdata = keySystemConfiguration?.customdata ?: drmConfiguration.customdata
        // When both sources are null, no customdata header is set at all.
        if (customdata != null) {
            request.headers["customdata"] = customdata
        }
        (drmConfiguration.integrationParameters["x-keyos-authorization"] as? String)?.let { authorization ->
            request.headers["x-keyos-authorization"] = authorization
        }
        // super runs only after the URL and all headers are in place.
        super.onLicenseRequest(request, callback)
    }

    companion object {

        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val integrationId = DRMIntegrationId.KEYOS
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.PLAYREADY,
                KeyOsPlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.WIDEVINE,
                KeyOsWidevineFactory
            )
        }
    }

    /**
     * Passes the playready section, which may be null, and throws IllegalArgumentException for any
     * configuration that is not a KeyOSDRMConfiguration.
     */
    object KeyOsPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is KeyOSDRMConfiguration -> KeyOsIntegration(
                    configuration,
                    configuration.playready,
                    KeyOsDefaultUrls.defaultPlayReadyLicenseUrl
                )

                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}")
            }
        }
    }

    /**
     * Same as the PlayReady factory but with the widevine section and the Widevine fallback URL.
     */
    object KeyOsWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is KeyOSDRMConfiguration -> KeyOsIntegration(
                    configuration,
                    configuration.widevine,
                    KeyOsDefaultUrls.defaultWidevineLicenseUrl
                )

                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}")
            }
        }
    }
}
