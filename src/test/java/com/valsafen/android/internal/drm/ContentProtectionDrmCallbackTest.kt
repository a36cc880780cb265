/*
 * Calls the MediaDrmCallback that DrmSessionManagerFactory builds for a media item directly, as
 * media3 would for key and provisioning requests. A local LicenseServer answers with "licence:"
 * followed by the request body, and records each request and its query string. The tests check
 * what reached it: merged headers and query parameters, an integration's changes, the request
 * types seen by network interceptors, and errors surfaced to media3. The server is closed after
 * each test.
 */
package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.ClearkeyDecryptionKey
import com.valsafen.android.api.source.drm.ClearkeyKeySystemConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.valsafen.android.internal.contentprotection.vendor.KeyOsDefaultUrls
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import drm.LicenseServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ContentProtectionDrmCallbackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LicenseServer()
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    /**
     * Shared with the player's global object, so an integration registered here is visible to the
     * factory.
     */
    private val registry = vendorRegistry(context)
    private val challenge = "challenge".toByteArray()

    @After
    fun stop() = server.close()

    /**
     * The optional listener receives the key system of each licence request.
     */
    private fun factory(listener: LicenseRequestListener? = null) =
        DrmSessionManagerFactory(network, null, null, registry, null, listener)

    @Test
    fun widevineLicenceGoesThroughTheNetworkStackAndTheChosenIntegration() {
        // This custom Widevine integration adds a header to the request and appends "!" to the
        // licence, so both changes can be seen, at the server and in the result.
        registry.registerContentProtectionIntegration("own", KeySystemId.WIDEVINE) {
            object : ContentProtectionIntegration() {
                override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
                    request.headers["X-Own"] = "1"
                    callback.request(request)
                }

                override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) =
                    callback.respond(response.body + "!".toByteArray())
            }
        }
        val seen = mutableListOf<HTTPRequest>()
        // This interceptor only records requests and lets each one continue to the server.
        network.addHTTPInterceptor(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                seen += request
            }
        })
        val requested = mutableListOf<KeySystemId>()
        // The URL sets a=1 and keep=1, the key system sets a=3, and the configuration sets a=2 and
        // g=1, so the precedence shows in the merged query.
        val drm = DRMConfiguration(
            widevine = KeySystemConfiguration(server.url("/wv") + "?a=1&keep=1", mapOf("X-Token" to "t"), mapOf("a" to "3")),
            customIntegrationId = "own",
            queryParameters = mapOf("a" to "2", "g" to "1"),
        )
        val callback = factory { requested += it }.get(mediaItem(drm)).callback()

        // The key request's own URL goes unused, because the configured one takes its place.
        val licence = callback.executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(challenge, "https://unused.invalid/")).data
        // The server answers "licence:challenge", and the integration appends "!".
        assertEquals("licence:challenge!", String(licence))
        // single() also proves that exactly one request reached the server.
        val sent = server.received.single()
        assertEquals(
            listOf("POST", "challenge", "t", "1", "application/octet-stream"),
            listOf(sent.method, sent.body, sent.headers.getFirst("X-Token"), sent.headers.getFirst("X-Own"), sent.headers.getFirst("Content-Type")),
        )
        // Key-system parameters win over the configuration's, which win over the URL's.
        val query = server.queries.single()
        // Worked example: a is 1 in the URL, 2 in the configuration and 3 in the key system, so 3
        // wins. keep and g each come from only one place.
        assertEquals(mapOf("a" to "3", "keep" to "1", "g" to "1"), query.queryParameterNames.associateWith { query.getQueryParameter(it) })
        // The interceptor saw exactly one request, typed as a Widevine licence request.
        assertEquals(listOf(RequestType.CONTENT_PROTECTION to RequestSubType.WIDEVINE_LICENSE), seen.map { it.type to it.subType })
        // The listener was told of one Widevine licence request.
        assertEquals(listOf(KeySystemId.WIDEVINE), requested)
    }

    @Test
    fun aVendorIntegrationGivesItsDefaultLicenceUrlWhenTheConfigurationHasNone() {
        val sentTo = mutableListOf<String>()
        network.addHTTPInterceptor(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                sentTo += request.url.toString()
                // respondWith answers from inside the interceptor, so no server is contacted and
                // "default" comes back as the licence.
                request.respondWith(object : CompleteHTTPResponse {
                    override val request = request
                    override val url = request.url
                    override val headers = mapOf<String, String>()
                    override val status = 200
                    override val statusText = "OK"
                    override val body = "default".toByteArray()
                })
            }
        })
        // The vendor configuration sets custom data but no licence URL.
        val keyOs = KeyOSDRMConfiguration("all", widevine = KeyOSKeySystemConfiguration(customdata = "wv"))
        val licence = factory().get(mediaItem(keyOs)).callback().executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(challenge, "")).data
        assertEquals("default", String(licence))
        // The only URL the interceptor recorded is the integration's default Widevine URL.
        assertEquals(listOf(KeyOsDefaultUrls.defaultWidevineLicenseUrl), sentTo)
    }

    @Test
    fun aLicenceServerErrorReachesMedia3AsACallbackException() {
        // A custom integration without its id uses none: the request goes straight to the server.
        val drm = DRMConfiguration(playready = KeySystemConfiguration(server.url("/pr") + "?status=403"))
        val callback = factory().get(mediaItem(drm)).callback()

        // Failures reach media3 as MediaDrmCallbackException, with the HTTP error kept as the
        // cause.
        val error = assertThrows(MediaDrmCallbackException::class.java) {
            callback.executeKeyRequest(C.PLAYREADY_UUID, KeyRequest(challenge, ""))
        }
        assertEquals("Error during HTTP request - status: 403, statusText: Forbidden", error.cause?.message)
        val sent = server.received.single().headers
        // PlayReady requests are sent as SOAP, with an XML content type and the
        // licence-acquisition SOAPAction.
        assertEquals(listOf("text/xml", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"), listOf(sent.getFirst("Content-Type"), sent.getFirst("SOAPAction")))
        // A scheme UUID that matches no key system fails the same way.
        assertThrows(MediaDrmCallbackException::class.java) { callback.executeKeyRequest(UUID.randomUUID(), KeyRequest(challenge, "")) }
        // Widevine also fails, because this configuration only sets PlayReady.
        assertThrows(MediaDrmCallbackException::class.java) { callback.executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(challenge, "")) }
    }

    @Test
    fun provisioningPostsTheSignedRequestToTheProvisioningServer() {
        // An empty Widevine configuration is enough to get a callback that handles provisioning.
        val callback = factory().get(mediaItem(DRMConfiguration(widevine = KeySystemConfiguration()))).callback()

        val answer = callback.executeProvisionRequest(C.WIDEVINE_UUID, ProvisionRequest("signed".toByteArray(), server.url("/provision")))
        // The provisioning body is empty, so the server's reply is just "licence:".
        assertEquals("licence:", String(answer.data))
        // The signed data travels in the signedRequest query parameter, not in the body.
        assertEquals("signed", server.queries.single().getQueryParameter("signedRequest"))
        assertEquals("POST", server.received.single().method)
    }

    @Test
    fun clearKeyLicencesAreInlineOrMadeBase64Url() {
        // Keys given in the configuration are answered directly, without a licence server.
        val inline = DRMConfiguration(clearkey = ClearkeyKeySystemConfiguration(keys = listOf(ClearkeyDecryptionKey("kid", "key"))))
        val keys = factory().get(mediaItem(inline)).callback().executeKeyRequest(C.CLEARKEY_UUID, KeyRequest(challenge, server.url("/ck"))).data
        // Each key becomes an oct entry holding its kid and k.
        assertEquals("""{"keys":[{"kty":"oct","kid":"kid","k":"key"}]}""", String(keys))
        // No request at all reached the server, although the key request named one.
        assertEquals(0, server.received.size)

        LicenseServer { """{"keys":[{"kty":"oct","kid":"a+b/c==","k":"d+e/f="}]}""" }.use { keyServer ->
            // Without a URL in the configuration, the one of media3's request is used.
            val fetched = DrmSessionManagerFactory(network, null, null, registry).get(mediaItem(DRMConfiguration(clearkey = ClearkeyKeySystemConfiguration())))
                .callback().executeKeyRequest(C.COMMON_PSSH_UUID, KeyRequest(challenge, keyServer.url("/ck"))).data
            // The callback accepted the common PSSH UUID for this ClearKey configuration and
            // fetched from the key request's URL.
            val key = JSONObject(String(fetched)).getJSONArray("keys").getJSONObject(0)
            // Worked example: "a+b/c==" becomes "a-b_c" and "d+e/f=" becomes "d-e_f", with +
            // turned into -, / into _, and the padding dropped.
            assertEquals(listOf("a-b_c", "d-e_f"), listOf(key.getString("kid"), key.getString("k")))
        }
    }
}
