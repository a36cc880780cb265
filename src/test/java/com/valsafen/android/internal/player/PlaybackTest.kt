/*
 * Plays generated media end to end through DelegatingPlayer, with MediaPlayerImpl as the only
 * registered content player and every file served by a LocalServer through the SDK network. Tests
 * load a source and drive the paused main looper and frame clock with waitUntil. They then check
 * events, durations, ExoPlayer state, views and the paths requested. Player events are recorded as
 * type strings in arrival order. The DVR test puts a DvrIntegration on top, switching between a
 * HESP live source from a LiveServer and an HLS DVR playlist. Each test destroys the player and
 * closes the server afterwards.
 */
package com.valsafen.android.internal.player

import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.DvrConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.latency.LatencyDefaults
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.network.reply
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
import live.LiveServer

/** The playback core as PlayerImpl joins it: a DelegatingPlayer choosing MediaPlayerImpl from the registry. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * serveMedia's defaults serve three 1-second segments under /media/.
     */
    private val server = LocalServer().apply { serveMedia() }
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    private val config = ValsaFenConfig.Builder().build()
    /**
     * The registry holds only the MediaPlayerImpl factory, so that is the only content player it
     * can choose.
     */
    private val player = DelegatingPlayer(
        context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )
    private val events = mutableListOf<String>()

    init {
        // Frames come only as the test moves the clock: the text-track loop asks for every next frame.
        ShadowChoreographer.setPaused(true)
        // The listener is added at construction, so it sees every event from the first load on.
        player.addAllEventListener { events += it.type.toString() }
    }

    @After
    fun close() {
        player.destroy(null)
        server.close()
    }

    private fun load(path: String, type: SourceType? = null) =
        player.setSource(SourceDescription(listOf(TypedSource(server.url(path).toString(), type = type))), config, null)

    /**
     * Runs up to seconds × 20 rounds; the default of 20 gives 400 rounds. Each round advances the
     * main looper by 50 ms of virtual time and sleeps 5 ms of real time so loader threads can
     * progress. On failure the message lists the events seen.
     */
    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("not reached; events: $events", condition())
    }

    /**
     * Clearing first means each run's event list starts at its own load.
     */
    private fun loadAndPlayToEnd(path: String, type: SourceType? = null) {
        events.clear()
        load(path, type)
        player.play()
        waitUntil { player.isEnded }
    }

    @Test
    fun sourcesOfEachKindLoadThroughTheSdkNetworkAndPlay() {
        loadAndPlayToEnd("/media/tone.wav")
        // Three segments of 1 s give 3 s, checked within 0.05 s.
        assertEquals(3.0, player.duration, 0.05)
        loadAndPlayToEnd("/media/index.m3u8", SourceType.HLS)
        assertEquals(3.0, player.duration, 0.05)
        // The DASH manifest names no codec this machine decodes: its track stays unselected, the
        // timeline still plays through from the manifest's duration.
        loadAndPlayToEnd("/media/manifest.mpd")
        assertEquals(3.0, player.duration, 0.05)
        // distinct keeps the first request of each path, so files fetched by more than one load
        // appear once, in the order they were first requested.
        assertEquals(
            listOf("/media/tone.wav", "/media/index.m3u8", "/media/init.mp4", "/media/seg0.m4s", "/media/seg1.m4s", "/media/seg2.m4s", "/media/manifest.mpd"),
            server.received.map { it.path }.distinct(),
        )
    }

    @Test
    fun eventsComeInTheOrderOfPlayback() {
        // The same event order is checked for the WAV file and for the HLS stream.
        for ((path, type) in listOf("/media/tone.wav" to null, "/media/index.m3u8" to SourceType.HLS)) {
            loadAndPlayToEnd(path, type)
            val expected = listOf(
                "sourcechange", "loadstart", "play", "durationchange", "loadedmetadata",
                "loadeddata", "canplay", "playing", "timeupdate", "pause", "ended",
            )
            // distinct and then filter reduce repeated events such as timeupdate to their first
            // occurrence and drop types outside the list. The check is therefore on the order of
            // first occurrences.
            assertEquals(expected, events.distinct().filter { it in expected })
        }
    }

    @Test
    fun aSourceThatAnswersNotFoundGivesAnErrorEvent() {
        // serveMedia has no branch for none.wav, so the server answers 404.
        load("/media/none.wav")
        player.play()
        waitUntil { "error" in events }
        assertEquals("Source error", player.error)
    }

    @Test
    fun controlsReachExoPlayerAndTheViews() {
        load("/media/tone.wav")
        // A player whose preload is none requests nothing after setSource alone.
        assertTrue("nothing loads before play with preload none", server.received.isEmpty())
        // Raising preload to METADATA starts loading without playing, as the playWhenReady check
        // below confirms.
        player.preload = PreloadType.METADATA
        waitUntil { player.readyState >= ReadyState.HAVE_METADATA }
        // The cast holds because the registry only offers MediaPlayerImpl.
        val exo = (player.player as MediaPlayerImpl).exoplayer
        assertEquals(false, exo.playWhenReady)

        player.play()
        waitUntil { "playing" in events }
        // Paused before the seek: Robolectric's audio sink can play the rest of a short file at once.
        player.pause()
        assertEquals(false, exo.playWhenReady)
        player.currentTime = 2.0
        waitUntil { "seeked" in events }
        assertEquals(2.0, player.currentTime, 0.05)
        player.playbackRate = 2.0
        // playbackRate maps to the ExoPlayer speed, and volume maps to the ExoPlayer volume as a
        // float.
        assertEquals(2.0f, exo.playbackParameters.speed)
        player.volume = 0.5
        assertEquals(0.5f, exo.volume)
        player.isMuted = true
        // Muting sets the ExoPlayer volume to 0 instead of keeping 0.5.
        assertEquals(0f, exo.volume)
        // These events are delivered asynchronously, so the test waits for all of them.
        waitUntil { events.containsAll(listOf("seeking", "seeked", "ratechange", "volumechange", "pause")) }

        player.aspectRatio = AspectRatio.FILL
        assertEquals(AspectRatio.FILL, player.viewsHolder.aspectRatio)
        player.renderingTarget = RenderingTarget.TEXTURE_VIEW
        assertTrue(player.viewsHolder.renderingView is TextureView)
    }

    @Test
    fun theAbrTargetBufferBoundsLoading() {
        // With a 1 s target buffer and 1 s segments, loading should stop before seg2 even though
        // preload AUTO loads without play.
        player.abr.targetBuffer = 1
        player.preload = PreloadType.AUTO
        load("/media/index.m3u8", SourceType.HLS)
        waitUntil { server.received.any { it.path == "/media/seg0.m4s" } }
        // 40 rounds give 2 s of virtual time, enough for any over-fetching to show up.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        assertTrue(server.received.none { it.path == "/media/seg2.m4s" })
        // Raising the target lets loading reach seg2, so the change applies to a load already in
        // progress.
        player.abr.targetBuffer = 20
        waitUntil { server.received.any { it.path == "/media/seg2.m4s" } }
    }

    @Test
    fun aDvrSourcePlaysLiveAndSeeksByDateInTheDvrPlayer() {
        // A separate LiveServer serves the HESP stream; it is closed in finally.
        val live = LiveServer().also { it.streams["s"] = LiveServer.Stream("s") }
        // The program date-time lies 3 s in the past, so the three 1-second segments cover [start,
        // start + 3 s].
        val start = System.currentTimeMillis() - 3_000
        server.on("/dvr/index.m3u8") {
            // Without EXT-X-ENDLIST the playlist may still grow; its segment URIs point at the
            // generated media under /media/.
            it.reply(200, "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"/media/init.mp4\"\n" +
                "#EXT-X-PROGRAM-DATE-TIME:" + java.time.Instant.ofEpochMilli(start) + "\n" +
                (0..2).joinToString("") { i -> "#EXTINF:1.0,\n/media/seg$i.m4s\n" })
        }
        val dvr = DvrIntegration(player.viewsHolder, network, LifecycleManager(), context,
            ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) })
        // As IntegrationPlayer joins an integration: the player below becomes its backing player.
        dvr.backingPlayer = player
        dvr.addAllEventListener { events += it.type.toString() }
        try {
            val hesp = live.url + "hesp/s/manifest.json"
            val hls = server.url("/dvr/index.m3u8").toString()
            // This source description has only an HLS source, so the DVR integration reports an
            // error.
            dvr.setSource(SourceDescription(listOf(TypedSource(hls)), dvr = DvrConfiguration(60.0)), config, null)
            // A DVR source needs a low-latency and an HLS or DASH source.
            waitUntil { "error" in events }

            // HESP first for live, HLS second for the DVR window.
            val source = SourceDescription(listOf(TypedSource(hesp, type = SourceType.HESP), TypedSource(hls)), dvr = DvrConfiguration(60.0))
            dvr.setSource(source, config, null)
            dvr.play()
            waitUntil { live.requests.any { it.endsWith("manifest.json") } }
            // Live playback uses the HESP source.
            assertEquals(hesp, dvr.source?.sources?.first()?.src)
            // A HESP source without latency settings gets the HESP defaults for the live speed control.
            assertEquals(LatencyDefaults.DEFAULT_HESP_LATENCY_CONFIGURATION, dvr.latencyManager.getCurrentLatencyConfiguration())

            events.clear()
            // The date is start in seconds since the epoch plus 1, i.e. one second into the DVR
            // playlist. Seeking there switches to the HLS source.
            dvr.currentTime = start / 1000.0 + 1
            waitUntil { "currentsourcechange" in events }
            assertEquals(hls, dvr.source?.sources?.first()?.src)
            // The DVR player fetched its playlist from the server.
            waitUntil { server.received.any { it.path == "/dvr/index.m3u8" } }

            // POSITIVE_INFINITY returns to live. The current source is HESP again right after the
            // assignment, with no waiting.
            dvr.currentTime = Double.POSITIVE_INFINITY
            assertEquals(hesp, dvr.source?.sources?.first()?.src)
        } finally {
            dvr.destroy(null)
            live.close()
        }
    }
}
