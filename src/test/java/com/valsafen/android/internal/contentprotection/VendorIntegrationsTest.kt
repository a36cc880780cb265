/*
 * Checks the vendor licence integrations that the player's global object registers. Each
 * integration is looked up by its configuration's id and a key system. It is then asked, through
 * the same callback helpers the DRM layer uses, to rewrite a licence request carrying a fixed
 * challenge or to unwrap a response body; nothing is sent in those cases. The second test runs two
 * integrations through ContentProtectionDrmCallback against a local LicenseServer. It follows the
 * requests they actually make, including a ticket exchange before the licence request.
 */
package com.valsafen.android.internal.contentprotection

import android.util.Base64
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.KeySystemId.PLAYREADY
import com.valsafen.android.api.contentprotection.KeySystemId.WIDEVINE
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.valsafen.android.internal.contentprotection.vendor.IrdetoDefaultUrls
import com.valsafen.android.internal.contentprotection.vendor.KeyOsDefaultUrls
import com.valsafen.android.internal.contentprotection.vendor.LicenseResponseUtils
import com.valsafen.android.internal.drm.ContentProtectionDrmCallback
import com.valsafen.android.internal.drm.LicenseResult
import com.valsafen.android.internal.drm.runWithLicenseRequestCallback
import com.valsafen.android.internal.drm.runWithLicenseResponseCallback
import com.valsafen.android.internal.drm.vendorRegistry
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import drm.LicenseServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorIntegrationsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The registry comes from the shared global object, so every test sees the same registered
     * integrations.
     */
    private val registry = vendorRegistry(context)
    /**
     * The -1 byte shows how bodies encode a byte above 127: it appears as 255 in the JSON body
     * checked below.
     */
    private val challenge = byteArrayOf(1, 2, -1)

    /**
     * Fails with a NullPointerException when no integration is registered for that id and key
     * system.
     */
    private fun integration(drm: DRMConfiguration, keySystem: KeySystemId) =
        registry.buildContentProtectionIntegration(drm.integration.integrationId, keySystem, drm)!!

    /** The request the integration would send for a licence request without a URL; nothing is sent. */
    private fun request(drm: DRMConfiguration, keySystem: KeySystemId): Request = runBlocking {
        // The challenge becomes the request body, as in a licence request from media3. The
        // integration may then change the URL, headers and body.
        val request = Request("").apply { body = challenge }
        (runWithLicenseRequestCallback { integration(drm, keySystem).onLicenseRequest(request, it) } as LicenseResult.LicenseRequestResult).request
    }

    /**
     * Hands the body to the integration as a 200 response and returns, as text, the bytes the
     * integration passes to its response callback.
     */
    private fun licence(drm: DRMConfiguration, keySystem: KeySystemId, body: String) = String(runBlocking {
        runWithLicenseResponseCallback { integration(drm, keySystem).onLicenseResponse(ResponseData(Request(""), "", 200, "OK", emptyMap(), body.toByteArray()), it) }
    })

    /**
     * NO_WRAP keeps the encoding on one line, so it can equal a header value exactly.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun eachRegisteredIntegrationBuildsItsRequestAndReadsItsResponse() {
        // Compares URL and header as one pair, so a failure shows both; a null value means the
        // header must be absent.
        fun check(drm: DRMConfiguration, keySystem: KeySystemId, url: String, header: String, value: String?) =
            request(drm, keySystem).let { assertEquals(url to value, it.url to it.headers[header]) }

        // Token configurations put the token in a header, either prefixed or unchanged.
        check(AzureDRMConfiguration("t"), WIDEVINE, "", "Authorization", "Bearer t")
        check(AxinomDRMConfiguration("ax"), PLAYREADY, "", "X-AxDRM-Message", "ax")
        // With merchant, user and session ids, the integration uses its default Widevine URL and
        // sends the ids as Base64 JSON in a custom header, in the key order shown.
        check(DRMTodayConfiguration("m", "u", "s"), WIDEVINE, LicenseResponseUtils.defaultWidevineLicenseUrl, "dt-custom-data", base64("""{"userId":"u","sessionId":"s","merchant":"m"}"""))
        // With only a token, the token goes in an auth-token header instead, and PlayReady uses
        // its own default URL.
        check(DRMTodayConfiguration(token = "tk"), PLAYREADY, LicenseResponseUtils.defaultPlayReadyLicenseUrl, "x-dt-auth-token", "tk")
        // The CRM, account and content ids are appended to the default URL as query parameters.
        // Without a ticket, no Ticket header is sent.
        check(IrdetoConfiguration("c", "a", "x"), WIDEVINE, IrdetoDefaultUrls.defaultWidevineLicenseUrl + "?CrmId=c&AccountId=a&ContentId=x", "Ticket", null)
        // A ticket is appended as one more query parameter and is never sent as a header.
        check(IrdetoConfiguration("c", "a", "x", ticket = "t"), PLAYREADY, IrdetoDefaultUrls.defaultPlayReadyLicenseUrl + "?CrmId=c&AccountId=a&ContentId=x&Ticket=t", "Ticket", null)
        // Per-key-system custom data overrides the shared value: Widevine gets "wv", while
        // PlayReady has none of its own and falls back to "all".
        val keyOs = KeyOSDRMConfiguration("all", widevine = KeyOSKeySystemConfiguration(customdata = "wv"))
        check(keyOs, WIDEVINE, KeyOsDefaultUrls.defaultWidevineLicenseUrl, "customdata", "wv")
        check(keyOs, PLAYREADY, KeyOsDefaultUrls.defaultPlayReadyLicenseUrl, "customdata", "all")
        // This integration uses a fixed URL for each key system and sends its body as plain text.
        check(VudrmDRMConfiguration("v"), WIDEVINE, "https://widevine-proxy.drm.technology/proxy", "Content-Type", "text/plain")
        check(VudrmDRMConfiguration("v"), PLAYREADY, "https://playready-license.drm.technology/rightsmanager.asmx", "Content-Type", "text/plain")
        // The body is JSON holding the token, the challenge as unsigned numbers (byte -1 becomes
        // 255) and a null kid.
        assertEquals("""{"token":"v","drm_info":[1,2,255],"kid":null}""", String(request(VudrmDRMConfiguration("v"), WIDEVINE).body!!))
        // Titanium: PlayReady v3 only for version "3"; the device and its CDM in one Base64 JSON header.
        for ((version, drmVersion) in listOf("3" to "3.0", "2" to "2.0")) {
            // The header is Base64 (flag 0 is the default mode) of a JSON object, with the device
            // info nested two objects deep.
            val device = JSONObject(String(Base64.decode(request(TitaniumDRMConfiguration(version), PLAYREADY).headers["Titanium-Device-Authorization"], 0)))
                .getJSONObject("LatensRegistration").getJSONObject("DeviceInfo")
            // Version "3" maps to DRM version "3.0", and "2" to "2.0".
            assertEquals(listOf("PlayReady", drmVersion, "Android"), listOf(device.getString("DRMType"), device.getString("DRMVersion"), device.getString("OSType")))
        }

        // DRMtoday licences come wrapped in JSON, except PlayReady XML; the others pass the body on.
        val wrapped = """{"license":"${base64("lic")}"}"""
        // In order: the JSON wrapper is unwrapped for both Widevine and PlayReady, an XML
        // PlayReady body passes through unchanged, and the other integration returns the wrapped
        // JSON untouched.
        assertEquals(listOf("lic", "lic", "<?xml lic", wrapped), listOf(
            licence(DRMTodayConfiguration(), WIDEVINE, wrapped), licence(DRMTodayConfiguration(), PLAYREADY, wrapped),
            licence(DRMTodayConfiguration(), PLAYREADY, "<?xml lic"), licence(AxinomDRMConfiguration(), WIDEVINE, wrapped),
        ))
    }

    @Test
    fun drmTodayAndXstreamGetTheirLicencesFromALicenceServer() {
        // lateinit lets the handler refer to the server it is given to, since the server's URL is
        // only known once the server exists.
        lateinit var server: LicenseServer
        // A body containing drmType is treated as a ticket request and answered with a ticket and
        // a licence URL. Any other body is echoed back, prefixed with "lic:", as Base64 in a JSON
        // license field.
        server = LicenseServer { body ->
            if ("drmType" in body) """{"ticket":"tk","licenseServerUrl":"${server.url("/unused")}"}""" else """{"license":"${base64("lic:$body")}"}"""
        }
        // use closes the server when the block ends, even after a failed assertion.
        server.use {
            val network = NetworkManager(null, ContextNetworkFactory(context))
            // Every call sends a Widevine key request whose challenge is "ch" and whose URL is the
            // /xs path.
            fun key(drm: DRMConfiguration) = String(ContentProtectionDrmCallback(network, drm, registry).executeKeyRequest(C.WIDEVINE_UUID, KeyRequest("ch".toByteArray(), server.url("/xs"))).data)

            // The configured /dt URL replaces the key request's URL. The raw challenge is posted
            // and the JSON answer is unwrapped, giving "lic:ch".
            assertEquals("lic:ch", key(DRMTodayConfiguration(token = "t", widevine = KeySystemConfiguration(server.url("/dt")))))
            // The second integration puts the challenge, in Base64, together with the ticket into
            // a JSON envelope; the server echoes that envelope back.
            val envelope = """{"payload":"${base64("ch")}","ticket":"tk"}"""
            assertEquals("lic:$envelope", key(XstreamConfiguration("stream", "session", server.url("/ticket"), widevine = KeySystemConfiguration())))
            // Destructuring needs at least three recorded requests, in this order: the token
            // licence request, the ticket request, then the enveloped licence request.
            val (drmToday, ticket, xstream) = server.received
            assertEquals(listOf("/dt", "t"), listOf(drmToday.path, drmToday.headers.getFirst("x-dt-auth-token")))
            // The ticket request carries the session in a header, and the stream id in a JSON body
            // with a fixed Widevine type.
            assertEquals(listOf("/ticket", "session", """{"drmType":"widevine_modular","licenseType":"non-persistent","streamId":"stream"}"""), listOf(ticket.path, ticket.headers.getFirst("XSSESSION"), ticket.body))
            // The licence request went to /xs rather than the URL named in the ticket reply, and
            // it was sent as JSON.
            assertEquals(listOf("/xs", "application/json"), listOf(xstream.path, xstream.headers.getFirst("Content-Type")))
        }
    }
}
