package com.valsafen.android.api

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valsafen.android.R
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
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
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = LocalServer().apply { serveMedia() }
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

    private fun view(config: ValsaFenConfig = ValsaFenConfig.Builder().build()) = ValsaFenView(activity, config).also { view ->
        activity.setContentView(view)
        for (type in listOf(PlayerEventTypes.SOURCECHANGE, PlayerEventTypes.PLAY, PlayerEventTypes.PAUSE, PlayerEventTypes.PLAYING, PlayerEventTypes.ENDED)) {
            view.player.addEventListener(type) { events += it.type.toString() }
        }
        view.player.addEventListener(PlayerEventTypes.ERROR) { errors += it.errorObject.code }
    }

    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("not reached; events: $events, errors: $errors", condition())
    }

    @Test
    fun aViewInAnActivityBuildsAReadyPlayerThatReplaysTheLastOfPlayAndPauseOnceTheSourceIsSet() {
        val view = view()
        val player = view.player
        assertTrue(player is PlayerImpl)
        assertEquals(ReadyState.HAVE_NOTHING, player.readyState)
        assertNotNull(view.findViewById<FrameLayout>(com.valsafen.android.ads.ima.R.id.theo_content_player_container)!!.findViewById(R.id.theo_content_player_view))

        // Play then pause while the source is being set: only the pause is replayed.
        player.source = SourceDescription(listOf(TypedSource(permitted("/media/tone.wav"))))
        player.play()
        player.pause()
        waitUntil { player.source != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.isPaused)
        assertFalse("$events", "play" in events)

        // A second source: pause then play leaves the play, and it plays to the end.
        player.source = SourceDescription(listOf(TypedSource(permitted("/media/index.m3u8"))))
        player.pause()
        player.play()
        waitUntil { player.isEnded }
        assertEquals(listOf("sourcechange", "sourcechange", "play", "playing"), events.take(4))
        assertTrue(errors.isEmpty())
    }
}
