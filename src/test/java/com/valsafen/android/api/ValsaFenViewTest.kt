/*
 * Robolectric tests that build the SDK's view inside an activity and check, end to end, source
 * setting, playback events, licence refusals, CMCD reporting, HTTP interception and the
 * process-wide services. JUnit makes a fresh instance for each test, so each test gets its own
 * activity and LocalServer serving the test media. view() attaches a ValsaFenView, records player
 * event types in events and error codes in errors. Frames and timers advance only as the paused
 * main looper is moved, so waitUntil alternates between checking a condition and moving that
 * clock. Every check of asynchronous playback follows such a wait.
 */
package com.valsafen.android.api

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valsafen.android.R
import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.cmcd.CMCDEndpointConfiguration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.util.Logger
import com.valsafen.android.internal.global.PlayerGlobalImpl
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManagerTest
import com.valsafen.android.internal.network.reply
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.player.TestMedia.serveMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The SDK as an integrator makes it: a ValsaFenView in an activity builds PlayerImpl behind the
 * licence check. Media is served here; the test run resolves media.vendor.example (the host the
 * built-in default licence permits) to this machine (src/test/resources/hosts).
 */
@RunWith(RobolectricTestRunner::class)
class ValsaFenViewTest {
    /**
     * setup() takes the activity through create, start and resume before get() hands it over, so
     * content can be set on it at once.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each test instance has its own server, so routes and received requests never carry over
     * between tests.
     */
    private val server = LocalServer().apply { serveMedia() }
    /**
     * Copy-on-write, so waits and failure messages can iterate these lists while listener
     * callbacks append to them.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<ErrorCode>()

    init {
        // Frames come only as the test moves the clock: the text-track loop asks for every next frame.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun close() = server.close()

    /** A URL of this machine's server on the permitted host. */
    private fun permitted(path: String) = URL("http", "media.vendor.example", server.server.address.port, path).toString()

    /**
     * Every call makes a new view and replaces the activity's content with it. Each view's
     * listeners add to the same events and errors lists, which tests clear between steps.
     */
    private fun view(config: ValsaFenConfig = ValsaFenConfig.Builder().build()) = ValsaFenView(activity, config).also { view ->
        activity.setContentView(view)
        // Only these five types are recorded, so comparisons of events see no other event types.
        for (type in listOf(PlayerEventTypes.SOURCECHANGE, PlayerEventTypes.PLAY, PlayerEventTypes.PAUSE, PlayerEventTypes.PLAYING, PlayerEventTypes.ENDED)) {
            view.player.addEventListener(type) { events += it.type.toString() }
        }
        // Only the code of each error is kept, and tests compare it with ErrorCode values.
        view.player.addEventListener(PlayerEventTypes.ERROR) { errors += it.errorObject.code }
    }

    /**
     * Checks the condition up to seconds × 20 times, with 50 ms of looper time between checks; the
     * default 20 gives 400 checks over 20 s of looper time. The short real sleep gives work on
     * other threads time to finish and post back to the looper.
     */
    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // The last check runs after the final idle, so a condition reached on the last step still
        // passes. On failure, the message shows both recorded lists.
        assertTrue("not reached; events: $events, errors: $errors", condition())
    }

    @Test
    fun aViewInAnActivityBuildsAReadyPlayerThatReplaysTheLastOfPlayAndPauseOnceTheSourceIsSet() {
        val view = view()
        val player = view.player
        // The view builds the internal PlayerImpl, which starts with nothing loaded.
        assertTrue(player is PlayerImpl)
        assertEquals(ReadyState.HAVE_NOTHING, player.readyState)
        // The content player view sits inside the container defined in the IMA module's resources.
        assertNotNull(view.findViewById<FrameLayout>(com.valsafen.android.ads.ima.R.id.theo_content_player_container)!!.findViewById(R.id.theo_content_player_view))

        // Play then pause while the source is being set: only the pause is replayed.
        player.source = SourceDescription(listOf(TypedSource(permitted("/media/tone.wav"))))
        // Play and pause come right after the source assignment, before the looper has run, so
        // both are made while the source is still being set.
        player.play()
        player.pause()
        // Waits until the source reads back as set.
        waitUntil { player.source != null }
        // A further second of looper time gives a replayed play the chance to show before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.isPaused)
        // Besides the paused state, no play event may have been recorded at all.
        assertFalse("$events", "play" in events)

        // A second source: pause then play leaves the play, and it plays to the end.
        player.source = SourceDescription(listOf(TypedSource(permitted("/media/index.m3u8"))))
        // This time play comes last, so play is the call replayed, and the HLS stream plays to its
        // end.
        player.pause()
        player.play()
        waitUntil { player.isEnded }
        // There is one sourcechange per source, then the second source's play and playing. take(4)
        // ignores later events such as ended.
        assertEquals(listOf("sourcechange", "sourcechange", "play", "playing"), events.take(4))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun theLicenceCheckRefusesAnUnpermittedHostAConfiguredLicenceAndTheLicenceServersRefusal() {
        // No licence: the built-in default one, which doesn't permit this machine's address.
        val player = view().player
        // server.url names this machine's own address, not the permitted host.
        player.src = server.url("/media/tone.wav").toString()
        player.play()
        // The wait covers both the recorded code and player.error, so it passes whichever of the
        // two is set first.
        waitUntil { ErrorCode.LICENSE_INVALID_SOURCE in errors && player.error != null }

        // A configured licence: nothing decodes it, so it is refused.
        errors.clear()
        // No source is set on this view: the refusal comes from its licence alone.
        view(ValsaFenConfig.Builder().license("a licence").build())
        waitUntil { ErrorCode.LICENSE_ERROR in errors }

        // A licence URL: the licence server (its stand-in here) always refuses.
        errors.clear()
        // Every licence request gets 403 with an empty body.
        server.on("/licence") { it.reply(403, "") }
        view(ValsaFenConfig.Builder().licenseUrl(server.url("/licence").toString()).build())
        waitUntil { ErrorCode.LICENSE_ERROR in errors }
        // single() also requires that the licence server was asked exactly once. That request's
        // Accept header must be text.
        assertEquals("text", server.received.single { it.path == "/licence" }.headers.getFirst("Accept"))
    }

    @Test
    fun theSourceItsEventsAndThePlayersPartsGoThroughPlayerImpl() {
        // External session id ext and request mode, so media requests carry CMCD headers holding
        // that id.
        val player = view(ValsaFenConfig.Builder().cmcd(CMCDConfiguration(externalSessionId = "ext", requestMode = true)).build()).player
        val requested = CopyOnWriteArrayList<String>()
        // Records the URL of every request that passes through the player's network layer.
        player.network.addHTTPInterceptor(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                requested += request.url.toString()
            }
        })
        // No type given: it is guessed from the URL (HLS), and CMCD reports that format.
        server.serveMedia(folder = "/live/audio/")
        // The URL ends in .m3u8, and the TypedSource names no type.
        player.source = SourceDescription(listOf(TypedSource(permitted("/live/audio/index.m3u8"))))
        player.play()
        waitUntil { player.isEnded }
        assertEquals(listOf("sourcechange", "play", "playing"), events.take(3))
        assertTrue(requested.toString(), requested.any { it.endsWith("/live/audio/index.m3u8") })
        // In its CMCD-Session header, sf is CMCD's streaming-format key and h stands for HLS; the
        // session id appears quoted.
        val session = server.received.first { it.path == "/live/audio/seg1.m4s" }.headers.getFirst("CMCD-Session")
        assertTrue(session, session.contains("\"ext\"") && session.contains("sf=h"))
        // One audio track, no ad playing and no casting. All of these are read through the
        // player's parts.
        assertEquals(1, player.audioTracks.length())
        assertFalse(player.ads.isPlaying)
        assertFalse(player.cast.isCasting)

        // stop clears the source: after 200 ms of looper time, src reads as empty and a last
        // sourcechange has been recorded.
        player.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("", player.src)
        assertEquals("sourcechange", events.last())
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aPlayerErrorReachesTheCmcdEventEndpoint() {
        // The CMCD event endpoint answers 200 to every report.
        server.on("/cmcd") { it.reply(200, "") }
        val endpoint = CMCDEndpointConfiguration(server.url("/cmcd").toString())
        val player = view(ValsaFenConfig.Builder().cmcd(CMCDConfiguration(eventEndpoints = listOf(endpoint))).build()).player
        // The test expects this path to fail loading, which raises a player error.
        player.src = permitted("/media/missing.m3u8")
        player.play()
        // Waits for both the error and a report whose body holds e=e, because the report may reach
        // the server before or after the error event.
        waitUntil { errors.isNotEmpty() && server.received.any { it.path == "/cmcd" && it.body.contains("e=e,") } }
        val report = server.received.first { it.path == "/cmcd" && it.body.contains("e=e,") }.body
        // The report's ec value must be the first recorded error code, quoted inside parentheses.
        assertTrue(report, report.contains("ec=(\"${errors.first()}\")"))
    }

    @Test
    fun theGlobalServicesServeEveryPlayer() {
        // The shared instance serves every player in the process, so the logger and SSL changes
        // below are undone in finally blocks.
        val global = ValsaFenGlobal.getSharedInstance(activity)
        // The logger: the media player's log lines reach a listener while their tag is on.
        val tags = CopyOnWriteArrayList<String>()
        val listener = object : Logger.Listener {
            override fun log(logLevel: Int, tag: String, message: String) {
                tags += tag
            }
        }
        global.logger.addListener(listener)
        // Media3 lines reach listeners only while that tag is enabled, so it is enabled before the
        // player starts.
        global.logger.enableTags(Logger.Media3)
        try {
            view().player.apply { src = permitted("/media/tone.wav") }.play()
            // Any line under the Media3 tag shows the route works, so the wait looks for the tag
            // rather than a message.
            waitUntil { Logger.Media3 in tags }
        } finally {
            global.logger.disableTags(Logger.Media3)
            global.logger.removeListener(listener)
        }

        // The SSL settings: a licence server with its own certificate is reached once they trust it.
        val password = "changeit".toCharArray()
        // Loads the server's key and certificate from the PKCS12 resource next to
        // NetworkManagerTest.
        val serverKeys = KeyStore.getInstance("PKCS12").apply {
            NetworkManagerTest::class.java.getResourceAsStream("localhost.p12").use { load(it, password) }
        }
        // HTTPS on the loopback address. Port 0 lets the system pick a free port, and backlog 0
        // uses the system default.
        val https = LocalServer(HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
                // Only key managers are given. The null trust managers and null random source make
                // SSLContext use its defaults.
                init(KeyManagerFactory.getInstance("PKIX").apply { init(serverKeys, password) }.keyManagers, null, null)
            })
        })
        https.on("/licence") { it.reply(403, "") }
        try {
            // The custom key store holds just the server's certificate, under the alias local. The
            // wait below needs a request to arrive, which only happens once the TLS connection has
            // been made.
            global.ssl.setCustomKeyStore(KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setCertificateEntry("local", serverKeys.getCertificate("local"))
            })
            view(ValsaFenConfig.Builder().licenseUrl(https.url("/licence").toString()).build())
            // Any received request is enough here. The 403 reply doesn't matter.
            waitUntil { https.received.isNotEmpty() }
        } finally {
            https.close()
            // The settings are the process's: the trust goes again.
            global.ssl.setCustomKeyStore(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) })
        }

        // Content protection: a registered integration is the one built for its id and key system.
        val integration = object : ContentProtectionIntegration() {}
        // The provider returns this same object, so assertSame shows the registration is what
        // builds the integration for that id and key system.
        global.registerContentProtectionIntegration("acme", KeySystemId.WIDEVINE) { integration }
        // The build goes through PlayerGlobalImpl's provider with an empty DRMConfiguration.
        assertSame(integration, (global as PlayerGlobalImpl).contentProtectionIntegrationInitProvider
            .buildContentProtectionIntegration("acme", KeySystemId.WIDEVINE, DRMConfiguration()))
    }

    @Test
    fun anInterceptorReadsTheNameOfEveryResponseHeader() {
        val player = view().player
        val names = CopyOnWriteArrayList<String>()
        // Header names are stored in lower case, so the check doesn't depend on how the server
        // capitalises them.
        player.network.addHTTPInterceptor(object : HTTPInterceptor {
            override suspend fun onResponse(response: InterceptableHTTPResponse) {
                // HttpURLConnection gives the status line under a null name, which is no header.
                response.headers.keys.mapTo(names) { it.lowercase() }
            }
        })
        player.src = permitted("/media/index.m3u8")
        player.play()
        waitUntil { player.isEnded }
        // content-length must be among the names seen across all responses.
        assertTrue("$names", "content-length" in names)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun theActivitysPauseStopsTheCmcdTimeIntervalEventsAndItsResumeStartsThemAgain() {
        server.on("/cmcd") { it.reply(200, "") }
        val endpoint = CMCDEndpointConfiguration(server.url("/cmcd").toString())
        val view = view(ValsaFenConfig.Builder().cmcd(CMCDConfiguration(eventEndpoints = listOf(endpoint))).build())
        // The first report arrives shortly after the view is built, with no source set.
        waitUntil { server.received.isNotEmpty() }
        // Pauses the view the way an activity's pause would.
        view.onPause()
        // While the activity is resumed, one is sent every 30 s.
        repeat(65) {
            // 65 s of looper time in 1 s steps covers two 30 s intervals, so a running timer would
            // have sent two more reports.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Gives a report posted from another thread real time to reach the server before the
            // count.
            Thread.sleep(20)
        }
        // Only the report from before the pause has arrived.
        assertEquals(1, server.received.size)
        view.onResume()
        // After resume, a report arrives within the wait's 20 s, sooner than the next 30 s
        // interval would bring one.
        waitUntil { server.received.size == 2 }
        // The new report must carry e=t, the kind the test name calls a time-interval event.
        assertTrue(server.received.last().body, server.received.last().body.contains("e=t"))
    }
}
