/*
 * Reshapes license requests and responses for one DRM vendor, for both PlayReady and Widevine.
 * register puts one factory per key system on the global under a single integration id. Each
 * factory checks the configuration type and builds an integration that knows its key system and
 * fallback license URL. On each request, onLicenseRequest fills in a missing URL and adds one of
 * two auth headers before passing the request on. onLicenseResponse then turns the server body
 * into raw license bytes before handing it back through the callback.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.util.Base64

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * keySystemId decides how onLicenseResponse unwraps the body, and defaultLicenseUrl is used only
 * for requests whose URL is empty.
 */
class DrmTodayIntegration(
    private val drmConfiguration: DRMTodayConfiguration,
    private val keySystemId: KeySystemId,
    private val defaultLicenseUrl: String,
) : ContentProtectionIntegration() {

    /**
     * A non-null token wins: in that case only x-dt-auth-token is sent, and userId, sessionId and
     * merchant are ignored.
     */
    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        if (drmConfiguration.token != null) {
            request.headers["x-dt-auth-token"] = drmConfiguration.token
        } else {
            // The three configuration fields become one JSON object, for example
            // {"userId":"u1","sessionId":"s1","merchant":"m1"}, which is then base64-encoded into
            // a header.
            val customData = JSONObject(
                mapOf(
                    "userId" to drmConfiguration.userId,
                    "sessionId" to drmConfiguration.sessionId,
                    "merchant" to drmConfiguration.merchant,
                )
            )
            // NO_WRAP keeps the base64 text on one line with no trailing newline, so the whole
            // value fits in a single header.
            request.headers["dt-custom-data"] = Base64.encodeToString(customData.toString().encodeToByteArray(), Base64.NO_WRAP)
        }
        // All header and URL changes must happen before this call, because super receives the
        // request in its final form.
        super.onLicenseRequest(request, callback)
    }

    override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        // A null body throws IllegalStateException here instead of reaching the callback.
        var body = checkNotNull(response.body)
        // Key systems other than PlayReady and Widevine pass the body through unchanged.
        when (keySystemId) {
            KeySystemId.PLAYREADY -> {
                // PlayReady licenses may arrive as raw XML or wrapped in JSON
                if (!LicenseResponseUtils.isXml(body)) {
                    body = LicenseResponseUtils.unwrapJson(body)
                }
            }

            // Widevine bodies are always treated as JSON, so a body without a "license" string
            // makes unwrapJson throw.
            KeySystemId.WIDEVINE -> {
                body = LicenseResponseUtils.unwrapJson(body)
            }

            else -> {}
        }
        callback.respond(body)
    }

    companion object {

        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            // Both registrations share this id, so the key system alone selects which factory
            // runs.
            val integrationId = DRMIntegrationId.DRMTODAY
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.PLAYREADY,
                DrmTodayPlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                integrationId.integrationId,
                KeySystemId.WIDEVINE,
                DrmTodayWidevineFactory
            )
        }
    }

    /**
     * The factory accepts only a DRMTodayConfiguration; any other configuration type throws
     * IllegalArgumentException.
     */
    object DrmTodayPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is DRMTodayConfiguration -> DrmTodayIntegration(configuration, KeySystemId.PLAYREADY, LicenseResponseUtils.defaultPlayReadyLicenseUrl)
                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}")
            }
        }
    }

    /**
     * Same as the PlayReady factory except for the key system and the fallback URL it passes in.
     */
    object DrmTodayWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is DRMTodayConfiguration -> DrmTodayIntegration(configuration, KeySystemId.WIDEVINE, LicenseResponseUtils.defaultWidevineLicenseUrl)
                else -> throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}")
            }
        }
    }
}
