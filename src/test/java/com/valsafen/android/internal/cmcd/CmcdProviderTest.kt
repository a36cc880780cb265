/*
 * Checks CMCD reporting end to end under Robolectric. A real DelegatingPlayer backed by the media3
 * player plays an HLS stream from a LocalServer, while a CmcdProvider attached to the same player
 * and network manager adds CMCD headers to media requests or posts events to configured endpoints.
 * Every test advances the main looper through waitUntil and then reads the requests the local
 * server recorded. The server, network manager and player belong to each test instance, and stop
 * tears them down after every test.
 */
package com.valsafen.android.internal.cmcd

import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.cmcd.CMCDEndpointConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.network.reply
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.timerange.TimeRangeImpl
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.player.TestMedia.serveMedia
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.api.ValsaFenConfig
import android.os.Looper
import android.widget.FrameLayout
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CmcdProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val network = NetworkManager(null, ContextNetworkFactory(context))

    /**
     * Implements any interface with a dynamic proxy, here for the Ads argument. Boolean methods
     * answer false, methods that return an interface answer another proxy built the same way, and
     * all other methods answer null.
     */
    private fun <T> fake(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
            when {
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType.isInterface -> fake(m.returnType)
                else -> null
            }
        })

    private val config = ValsaFenConfig.Builder().build()
    private val player = DelegatingPlayer(
        context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )

    /**
     * Kotlin runs initialisers in declaration order, so this runs after the fields above, the
     * player included. The environment therefore exists before any test body runs, but not while
     * the player is being constructed.
     */
    init { Environment2.createInstance(context) }

    @After
    fun stop() {
        // The player is destroyed before the server is closed.
        player.destroy(null)
        server.close()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls up to 400 times. Each miss advances the main looper's clock by 50 ms, running the
        // tasks that fall due, and sleeps 5 ms of real time for background threads, which gives
        // about 20 s of looper time in all.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // On timeout this final check fails, with the player's error and the paths of all recorded
        // requests as the message.
        assertTrue("${player.error} ${server.received.map { it.path }}", condition())
    }

    /** As PlayerImpl sets a source: the CMCD source configuration first, then the player's source. */
    private fun CmcdProvider.play(path: String) {
        // The URL points at the local server and the type is fixed as HLS, which the session
        // header later reports as sf=h.
        val source = SourceDescription(listOf(TypedSource(server.url(path).toString(), type = SourceType.HLS)))
        // The CMCD settings are passed to the provider before setSource, so they are in place
        // before the player makes its first request.
        updateCmcdSourceConfiguration(source.cmcd)
        player.setSource(source, config, null)
        player.play()
    }

    /**
     * Each provider gets its own LifecycleManager and a proxy Ads object, but shares the test's
     * player and network manager, so its headers apply to that player's requests.
     */
    private fun provider(config: CMCDConfiguration) =
        CmcdProvider(player, network, LifecycleManager(), fake(Ads::class.java), config)

    @Test
    fun mediaRequestsOfAPlayingHlsStreamCarryTheCmcdHeaders() {
        // Pauses Robolectric's choreographer, so frame callbacks follow the looper time that
        // waitUntil advances rather than running at once.
        ShadowChoreographer.setPaused(true)
        // The object type is read from the path, as the live streams lay them out: only media under /audio/ or /video/ is tracked.
        server.serveMedia(folder = "/live/audio/")
        // With requestMode set, the data travels in CMCD request headers, which is where the
        // assertions below read it.
        provider(CMCDConfiguration(externalSessionId = "ext", requestMode = true)).play("/live/audio/index.m3u8")
        // Waiting for the end means every segment of the stream has been requested.
        waitUntil { player.isEnded }
        val segment = server.received.first { it.path == "/live/audio/seg1.m4s" }
        // The CMCD-Object header is split on commas; ot=a is the audio object type, taken from the
        // /audio/ folder in the path.
        assertTrue(segment.headers.getFirst("CMCD-Object").split(",").contains("ot=a"))
        val session = segment.headers.getFirst("CMCD-Session")
        // The session header must carry both the external session id under its custom key and sf=h
        // for HLS. The whole header is the failure message.
        assertTrue(session, session.contains("com.dolby.optiview-eid=\"ext\"") && session.contains("sf=h"))
        // Only the presence of the buffer-length key bl is checked, since its value depends on
        // timing.
        assertTrue(segment.headers.getFirst("CMCD-Request"), segment.headers.getFirst("CMCD-Request").contains("bl="))
    }

    @Test
    fun monitoringSendsTimeIntervalEventsToTheEndpointsAndSurvivesOneThatRefuses() {
        // The endpoint answers 200 with an empty body.
        server.on("/cmcd") { it.reply(200, "") }
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so posts to that port are refused.
        val refused = java.net.ServerSocket(0).use { it.localPort }
        // The refusing endpoint is listed first, so events reaching the second one show that the
        // refusal did not stop monitoring.
        val cmcd = provider(CMCDConfiguration(eventEndpoints = listOf(
            CMCDEndpointConfiguration("http://127.0.0.1:$refused/cmcd"), CMCDEndpointConfiguration(server.url("/cmcd").toString()))))
        // No source is played here; the provider sends time-interval events on its own, so the
        // wait ends at the first post.
        waitUntil { server.received.isNotEmpty() }
        cmcd.destroy()
        val event = server.received.first()
        assertEquals("POST", event.method)
        assertEquals("application/cmcd", event.headers.getFirst("Content-Type"))
        // e=t marks a time-interval event in the CMCD body, and the body is the failure message.
        assertTrue(event.body, event.body.contains("e=t"))
    }
}
