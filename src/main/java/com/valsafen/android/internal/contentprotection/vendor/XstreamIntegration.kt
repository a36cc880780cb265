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
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.valsafen.android.internal.network.urlconnection.UrlConnectionRequest

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Rewrites license traffic for one key system. Each license request first obtains a ticket, then
 * the outgoing request is adapted to that system. Widevine responses are unwrapped from JSON. When
 * keySystemConfiguration is null, the ticket asks for a non-persistent license.
 */
class XstreamIntegration(
    private val drmConfiguration: XstreamConfiguration,
    private val keySystemConfiguration: KeySystemConfiguration?,
    private val keySystemId: KeySystemId
) : ContentProtectionIntegration() {

    companion object {

        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            // Both factories are registered under the same Xstream integration id, one per key
            // system, so the key system picks which factory builds the integration.
            global.registerContentProtectionIntegration(
                DRMIntegrationId.XSTREAM.integrationId, KeySystemId.PLAYREADY, PlayReadyIntegrationFactory
            )
            global.registerContentProtectionIntegration(
                DRMIntegrationId.XSTREAM.integrationId, KeySystemId.WIDEVINE, WidevineIntegrationFactory
            )
        }
    }

    object PlayReadyIntegrationFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Any other DRMConfiguration subtype is rejected with an IllegalArgumentException
            // before the PlayReady sub-configuration is read.
            if (configuration !is XstreamConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}")
            }
            return XstreamIntegration(configuration, configuration.playready, KeySystemId.PLAYREADY)
        }
    }

    object WidevineIntegrationFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Same type check as the PlayReady factory, but this one passes the widevine
            // sub-configuration and KeySystemId.WIDEVINE.
            if (configuration !is XstreamConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}")
            }
            return XstreamIntegration(configuration, configuration.widevine, KeySystemId.WIDEVINE)
        }
    }

    /**
     * Holds the two string fields read from the ticket endpoint's JSON reply.
     */
    data class XstreamTicketResponse(
        val ticket: String, val licenseServerUrl: String
    )

    /**
     * onLicenseRequest runs its ticket fetch and request rewrite on this IO-dispatcher scope, off
     * the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Mutates the given request in place and returns that same object.
     */
    private suspend fun processLicenseRequest(request: Request): Request {
        /**
         * A fresh ticket is fetched for every license request. Network or JSON failures propagate
         * up to the catch in onLicenseRequest.
         */
        val ticketAuth = fetchTicket()

        /**
         * The ticket's licenseServerUrl is used only when the request has no URL, so a URL already
         * set on the request takes precedence.
         */
        if (request.url.isEmpty()) {
            request.url = ticketAuth.licenseServerUrl
        }

        when (keySystemId) {
            KeySystemId.WIDEVINE -> {
                // Widevine needs the raw challenge. A null body throws IllegalStateException,
                // which is reported through callback.error.
                val onRequestBody = checkNotNull(request.body)
                // For example, a challenge of bytes 0x01 0x02 becomes
                // {"payload":"AQI=","ticket":"..."}. NO_WRAP keeps the base64 on one line without
                // line breaks.
                val body = JSONObject(
                    mapOf(
                        "payload" to Base64.encodeToString(onRequestBody, Base64.NO_WRAP),
                        "ticket" to ticketAuth.ticket
                    )
                )
                request.headers["Content-Type"] = "application/json"

                request.body = body.toString().encodeToByteArray()
            }
            // The PlayReady body is sent unchanged, and the ticket travels in a header instead.
            KeySystemId.PLAYREADY -> {
                request.headers["Content-Type"] = "text/xml"
                request.headers["Ticket"] = ticketAuth.ticket
            }
            else -> {
            }
        }
        return request
    }

    /**
     * POSTs a JSON body with drmType, licenseType and streamId to ticketAcquisitionUrl and parses
     * the ticket from the reply.
     */
    suspend fun fetchTicket(): XstreamTicketResponse {
        // Fetch Ticket based on Stream ID
        val headers = mutableMapOf(
            "Cache-Control" to "no-cache", "Content-Type" to "application/json"
        )
        // The XSSESSION header is added only when a sessionId is configured.
        val additionalData = drmConfiguration.sessionId?.let {
            mapOf("XSSESSION" to it)
        } ?: emptyMap()

        headers.putAll(additionalData)

        // This when has no else branch, so it must name every KeySystemId value to compile.
        val drmType = when (keySystemId) {
            KeySystemId.WIDEVINE -> "widevine_modular"
            KeySystemId.PLAYREADY -> "playready"
            KeySystemId.FAIRPLAY -> "fairplay"
            KeySystemId.CLEAR_KEY -> "clearkey"
        }
        // A null configuration, or any license type other than PERSISTENT, maps to non-persistent.
        val licenseType = when (keySystemConfiguration?.licenseType) {
            LicenseType.PERSISTENT -> "persistent"
            else -> "non-persistent"
        }

        val bodyPayload = JSONObject(
            mapOf(
                "drmType" to drmType, "licenseType" to licenseType, "streamId" to drmConfiguration.streamId
            )
        )

        val request = UrlConnectionRequest(
            method = "POST",
            URL(drmConfiguration.ticketAcquisitionUrl),
            headers = headers,
            body = bodyPayload.toString().encodeToByteArray(),
            type = RequestType.CONTENT_PROTECTION
        )
        val response = request.open()
        // getString throws a JSONException if either ticket or licenseServerUrl is missing from
        // the reply.
        val responseBody = JSONObject(response.getBody().decodeToString())
        return XstreamTicketResponse(
            responseBody.getString("ticket"), responseBody.getString("licenseServerUrl")
        )
    }

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // Returns at once. The callback is invoked later from the IO scope with either the
        // rewritten request or the error.
        scope.launch {
            try {
                callback.request(processLicenseRequest(request))
            } catch (error: Exception) {
                callback.error(error)
            }
        }
    }

    override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        // The Widevine server wraps the license as base64 in a JSON "license" field, which is
        // decoded back to raw bytes here. Other key systems defer to the base implementation.
        when (keySystemId) {
            KeySystemId.WIDEVINE -> {
                val onResponseBody = checkNotNull(response.body)
                val responseBody = onResponseBody.decodeToString()
                val json = JSONObject(responseBody)
                val license = json.getString("license")
                callback.respond(Base64.decode(license, Base64.DEFAULT))
            }
            else -> {
                super.onLicenseResponse(response, callback)
            }
        }
    }
}
