/*
 * Adds account and session identifiers from the configuration to the license request URL as query
 * parameters. register puts a PlayReady factory and a Widevine factory on the global under one
 * integration id. The two factories differ only in the fallback URL they pass in. Responses are
 * left to the base class.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.net.Uri

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration

import kotlin.jvm.JvmStatic

/**
 * defaultLicenseUrl replaces the request URL only when that URL is the empty string.
 */
class IrdetoIntegration(
    private val drmConfiguration: IrdetoConfiguration,
    private val defaultLicenseUrl: String
) : ContentProtectionIntegration() {

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // buildUpon keeps any query already in the URL, so the parameters below are appended after
        // it rather than replacing it.
        val uriBuilder = Uri.parse(request.url.ifEmpty { defaultLicenseUrl })
            .buildUpon()
        drmConfiguration.crmId?.run { uriBuilder.appendQueryParameter("CrmId", this) }
        drmConfiguration.accountId?.run { uriBuilder.appendQueryParameter("AccountId", this) }
        drmConfiguration.sessionId?.run { uriBuilder.appendQueryParameter("SessionId", this) }
        drmConfiguration.contentId?.run { uriBuilder.appendQueryParameter("ContentId", this) }
        drmConfiguration.ticket?.run { uriBuilder.appendQueryParameter("Ticket", this) }
        // The rebuilt URL is written back before super runs, so the request goes out with the
        // added parameters.
        request.url = uriBuilder.build().toString()
        super.onLicenseRequest(request, callback)
    }

    companion object {

        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            // Both key systems register under this one id, and each gets its own factory.
            val integrationId = DRMIntegrationId.IRDETO
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.PLAYREADY,
                IrdetoPlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.WIDEVINE,
                IrdetoWidevineFactory
            )
        }
    }

    /**
     * Builds only from an IrdetoConfiguration; any other configuration type throws
     * IllegalArgumentException.
     */
    object IrdetoPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is IrdetoConfiguration -> IrdetoIntegration(
                    configuration,
                    IrdetoDefaultUrls.defaultPlayReadyLicenseUrl
                )

                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}")
            }
        }
    }

    /**
     * Matches the PlayReady factory but passes the Widevine fallback URL.
     */
    object IrdetoWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is IrdetoConfiguration -> IrdetoIntegration(
                    configuration,
                    IrdetoDefaultUrls.defaultWidevineLicenseUrl
                )

                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}")
            }
        }
    }

}
