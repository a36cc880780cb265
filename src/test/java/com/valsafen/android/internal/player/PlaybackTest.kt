package com.valsafen.android.internal.player

import android.os.Looper
import android.widget.FrameLayout
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.TestMedia.serveMedia
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The playback core as PlayerImpl joins it: a DelegatingPlayer choosing MediaPlayerImpl from the registry. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer().apply { serveMedia() }
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    private val config = object : ValsaFenConfig {
        override val useSystemCaptionStyle = false
        override val isMultiSession = false
        override val network: NetworkConfiguration? = null
        override val isTunnelingEnabled = false
        override val hlsDateRange = false
    }
    private val player = DelegatingPlayer(
        context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )
    private val events = mutableListOf<String>()

    init {
        // Frames come only as the test moves the clock: the text-track loop asks for every next frame.
        ShadowChoreographer.setPaused(true)
        player.addAllEventListener { events += it.type.toString() }
    }

    @After
    fun close() {
        player.destroy(null)
        server.close()
    }

    private fun load(path: String, type: SourceType? = null) =
        player.setSource(SourceDescription(listOf(TypedSource(server.url(path).toString(), type = type))), config, null)

    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("not reached; events: $events", condition())
    }

    private fun loadAndPlayToEnd(path: String, type: SourceType? = null) {
        events.clear()
        load(path, type)
        player.play()
        waitUntil { player.isEnded }
    }

    @Test
    fun sourcesOfEachKindLoadThroughTheSdkNetworkAndPlay() {
        loadAndPlayToEnd("/media/tone.wav")
        assertEquals(3.0, player.duration, 0.05)
        loadAndPlayToEnd("/media/index.m3u8", SourceType.HLS)
        assertEquals(3.0, player.duration, 0.05)
        // The DASH manifest names no codec this machine decodes: its track stays unselected, the
        // timeline still plays through from the manifest's duration.
        loadAndPlayToEnd("/media/manifest.mpd")
        assertEquals(3.0, player.duration, 0.05)
        assertEquals(
            listOf("/media/tone.wav", "/media/index.m3u8", "/media/init.mp4", "/media/seg0.m4s", "/media/seg1.m4s", "/media/seg2.m4s", "/media/manifest.mpd"),
            server.received.map { it.path }.distinct(),
        )
    }

    @Test
    fun eventsComeInTheOrderOfPlayback() {
        for ((path, type) in listOf("/media/tone.wav" to null, "/media/index.m3u8" to SourceType.HLS)) {
            loadAndPlayToEnd(path, type)
            val expected = listOf(
                "sourcechange", "loadstart", "play", "durationchange", "loadedmetadata",
                "loadeddata", "canplay", "playing", "timeupdate", "pause", "ended",
            )
            assertEquals(expected, events.distinct().filter { it in expected })
        }
    }

    @Test
    fun aSourceThatAnswersNotFoundGivesAnErrorEvent() {
        load("/media/none.wav")
        player.play()
        waitUntil { "error" in events }
        assertEquals("Source error", player.error)
    }
}
