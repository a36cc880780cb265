/*
 * Checks NetworkManager, built as the player builds it, against a loopback LocalServer that
 * answers per-path handlers and records each request it receives. get opens an interceptable GET
 * inside runBlocking and pairs the response with its body decoded as a string. The tests cover
 * interceptors that rewrite a request, answer it locally or change the response; redirects, HTTP
 * errors and connection failures; cookies carried between requests, even through a redirect; a
 * custom trust store for an HTTPS server; and which HTTP client the factory picks at a given SDK
 * extension level.
 */
package com.valsafen.android.internal.network

import android.os.ext.SdkExtensions
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient.HTTPClientOptions
import com.valsafen.android.internal.network.httpengine.HttpEngineClient
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClient
import com.valsafen.android.internal.settings.SslSettingsImpl
import com.valsafen.android.internal.util.get
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    // As the player makes it
    private val network = NetworkManager(null, ContextNetworkFactory(context))

    @After
    fun stop() = server.close()

    private fun get(url: URL, headers: Map<String, String> = emptyMap()) = runBlocking {
        network.createInterceptableRequest("GET", url, headers).open().let { it to String(it.getBody()) }
    }

    @Test
    fun interceptorsChangeTheRequestAndTheResponse() {
        server.on("/b") { it.reply(200, "hello", "X-Server" to "1") }
        network.addHTTPInterceptor(object : HTTPInterceptor {
            // A request to /local is answered here and skips the rewrites below; any other goes to
            // /b as a POST with an added header and a body.
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                if (request.url.path == "/local") {
                    request.respondWith(Answer(request, "local"))
                    return
                }
                request.url = server.url("/b")
                request.method = "POST"
                request.headers = request.headers + ("X-Added" to "yes")
                request.body = "ping".toByteArray()
            }

            override suspend fun onResponse(response: InterceptableHTTPResponse) {
                // The status read here is the server's 200, so X-Status records it before it
                // becomes 299; onBody appends "!" to whatever body arrives.
                response.headers = response.headers + ("X-Status" to "${response.status}")
                response.status = 299
                response.onBody { (String(it) + "!").toByteArray() }
            }
        })

        val (response, body) = get(server.url("/a"), mapOf("X-Caller" to "c"))
        assertEquals(listOf(299, "hello!", "1", "200"), listOf(response.status, body, response.headers.get("X-Server", true), response.headers["X-Status"]))
        // The request was made to /a, but the server saw one POST to /b carrying "ping", the
        // caller's header and the added one.
        val sent = server.received.single()
        assertEquals(listOf("POST", "/b", "ping", "c", "yes"), listOf(sent.method, sent.path, sent.body, sent.headers.getFirst("X-Caller"), sent.headers.getFirst("X-Added")))

        // Answered by the interceptor: nothing is sent, and the response interceptors still run.
        val (local, localBody) = get(server.url("/local"))
        assertEquals(listOf(299, "local!"), listOf(local.status, localBody))
        // Still one received request, so the local answer never reached the server.
        assertEquals(1, server.received.size)
    }

    /**
     * A fixed 200 response with no headers; onResponse still turns it into 299 with body "local!".
     */
    private class Answer(override val request: HTTPRequest, text: String) : CompleteHTTPResponse {
        override val url = request.url
        override val headers = mapOf<String, String>()
        override val status = 200
        override val statusText = "OK"
        override val body = text.toByteArray()
    }

    @Test
    fun redirectsAreFollowedAndFailuresReachTheCaller() {
        server.on("/moved") { it.reply(302, "", "Location" to "/here") }
        server.on("/here") { it.reply(200, "arrived") }
        server.on("/missing") { it.reply(404, "nothing here") }

        val (moved, body) = get(server.url("/moved"))
        // The relative Location is resolved and followed, and the response reports the final URL.
        assertEquals(listOf(200, "/here", "arrived"), listOf(moved.status, moved.url.path, body))
        val (missing, missingBody) = get(server.url("/missing"))
        // Error statuses come back as responses with their bodies, not as exceptions.
        assertEquals(listOf(404, "nothing here"), listOf(missing.status, missingBody))
        server.on("/forbidden") { it.reply(403, "") }
        val (forbidden, forbiddenBody) = get(server.url("/forbidden"))
        assertEquals(listOf(403, ""), listOf(forbidden.status, forbiddenBody))

        // Opening and closing a socket yields a loopback port with nothing listening, so
        // connecting fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertThrows(ConnectException::class.java) { get(URL("http", "127.0.0.1", closedPort, "/")) }
        // Only HTTP(S) is sent.
        assertThrows(IllegalArgumentException::class.java) { get(URL("file:/tmp/x")) }
    }

    @Test
    fun cookiesOfAResponseGoWithTheNextRequestsToTheHost() {
        server.on("/login") { it.reply(200, "", "Set-Cookie" to "a=1", "Set-Cookie" to "b=2") }
        server.on("/next") { it.reply(200, "") }

        get(server.url("/login"))
        get(server.url("/next"))
        // Both cookies of the login response go in one Cookie header joined by "; ", in any order.
        val cookies = server.received.last().headers["Cookie"]!!.single()
        assertEquals(setOf("a=1", "b=2"), cookies.split("; ").toSet())
        // A Cookie header of the caller is kept as it is.
        get(server.url("/next"), mapOf("Cookie" to "c=3"))
        assertEquals(listOf("c=3"), server.received.last().headers["Cookie"])
        // A cookie that a redirect sets goes with the redirected request.
        server.on("/sso") { it.reply(308, "", "Location" to "/home", "Set-Cookie" to "s=4") }
        server.on("/home") { it.reply(200, "") }
        get(server.url("/sso"))
        assertEquals("/home", server.received.last().path)
        assertTrue("s=4" in server.received.last().headers["Cookie"]!!.single().split("; "))
    }

    @Test
    fun aCustomTrustStoreLetsTheClientReachAServerItTrusts() {
        val password = "changeit".toCharArray()
        val serverKeys = KeyStore.getInstance("PKCS12").apply {
            NetworkManagerTest::class.java.getResourceAsStream("localhost.p12").use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(serverKeys, password) }.keyManagers, null, null)
        }
        val https = LocalServer(HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        })
        https.on("/secure") { it.reply(200, "trusted") }
        try {
            // Before its certificate is trusted, the handshake fails and surfaces as an
            // IOException.
            assertThrows(IOException::class.java) { get(https.url("/secure")) }

            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setCertificateEntry("local", serverKeys.getCertificate("local"))
            }
            // A new SslSettingsImpl on the same context is enough for the NetworkManager made
            // earlier to trust the server.
            SslSettingsImpl(context).setCustomKeyStore(trusted)
            assertEquals("trusted", get(https.url("/secure")).second)
        } finally {
            https.close()
        }
    }

    @Test
    fun theClientIsChosenInTheCodesOrder() {
        val factory = ContextNetworkFactory(context)
        // Saved so the finally block can restore the real value for later tests in this process.
        val extensions = SdkExtensions.getExtensionVersion(31)
        try {
            // Writing the static field makes SdkExtensions report 7; at that level the engine is
            // picked when asked for, and HttpURLConnection when not.
            ReflectionHelpers.setStaticField(SdkExtensions::class.java, "S_EXTENSION_INT", 7)
            assertSame(HttpEngineClient, factory.selectProvider(HTTPClientOptions(useHttpEngine = true)))
            assertSame(UrlConnectionClient, factory.selectProvider(HTTPClientOptions(useHttpEngine = false)))
            // Below extension 7 Cronet is next; with no Cronet provider installed HttpURLConnection is used.
            ReflectionHelpers.setStaticField(SdkExtensions::class.java, "S_EXTENSION_INT", 6)
            assertSame(UrlConnectionClient, factory.selectProvider(HTTPClientOptions(useHttpEngine = true)))
        } finally {
            ReflectionHelpers.setStaticField(SdkExtensions::class.java, "S_EXTENSION_INT", extensions)
        }
    }
}
