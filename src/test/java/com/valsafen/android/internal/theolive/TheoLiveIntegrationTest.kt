/*
 * Runs the live integration end to end over a LiveServer, joined to the player chain as the player
 * joins it. The content player is a DelegatingPlayer with the media3 player factory registered;
 * the integration sits on a view's player with that content player as its backing player, and
 * TheoLiveImpl carries the public live API. init registers shadow AVC and AAC decoders, clears
 * media3's decoder cache and records the type of every live and player event. waitUntil advances
 * the main looper clock so timers and posted work run, and the tests read the content player's
 * source, events and server requests.
 */
package com.valsafen.android.internal.theolive

import android.app.Activity
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import android.widget.FrameLayout
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.theolive.TheoLiveSource
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.player.TheoLiveIntegration
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.theolive.player.TheoLiveImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import live.LiveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.time.Duration

/** The live integration as the player chain joins it: first in the chain, backed by the player of the content. */
@RunWith(RobolectricTestRunner::class)
class TheoLiveIntegrationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set while the fields are made, before the integration is created, so its discovery goes to
     * this server.
     */
    private val server = LiveServer().also { System.setProperty("valsafen.theolive.discovery.host", it.url) }
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    private val config = ValsaFenConfig.Builder().build()
    private val content = DelegatingPlayer(
        context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )
    private val player = ValsaFenView(Robolectric.buildActivity(Activity::class.java).setup().get(), config).player
    /**
     * With the backing player set, the source the integration picks reaches the content player
     * that sourceOfContent reads.
     */
    private val integration = TheoLiveIntegration(player, network, context).also { it.backingPlayer = content }
    private val theoLive = TheoLiveImpl(integration)
    private val liveEvents = mutableListOf<String>()
    private val playerEvents = mutableListOf<String>()

    init {
        ShadowChoreographer.setPaused(true)
        // The device has an AVC and an AAC decoder, so the renderers take the stream's tracks.
        val avc = MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51 }
        for ((name, format) in listOf(
            "c2.test.avc.decoder" to MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080),
            "c2.test.aac.decoder" to MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48_000, 2),
        )) {
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            if (name.contains("avc")) capabilities.setProfileLevels(arrayOf(avc)).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
            // Each decoder copies its input to its output unchanged, with 65,536-byte buffers, so
            // no real codec is needed.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
        }
        // media3 keeps the decoders it found per process: an earlier test's answer without these must go.
        MediaCodecUtil.clearDecoderInfoCache()
        theoLive.addAllEventListener { liveEvents += it.type.toString() }
        integration.addAllEventListener { playerEvents += it.type.toString() }
    }

    @After
    fun close() {
        integration.destroy(null)
        server.close()
    }

    /**
     * Each round checks the condition, advances the looper clock by 50 ms and sleeps 5 ms for
     * other threads; 20 seconds gives 400 rounds, and a failure reports the events and requests
     * seen.
     */
    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("not reached; live events $liveEvents, player events $playerEvents, requests ${server.requests}", condition())
    }

    private fun playChannel(id: String) = integration.setSource(SourceDescription(listOf(TheoLiveSource(id))), config, null)

    /**
     * The single source given to the content player, or null while none is set.
     */
    private val sourceOfContent get() = content.source?.sources?.single()

    @Test
    fun theFirstOnlineEndpointByPriorityBecomesTheSourceOfTheContentPlayer() {
        server.streams["up"] = LiveServer.Stream("up")
        server.distributions["e"] = LiveServer.Distribution("e", listOf(LiveServer.Endpoint("up", priority = 2), LiveServer.Endpoint("down", priority = 1)), versions = setOf(3))
        playChannel("e")
        waitUntil { sourceOfContent != null }
        // "down" at priority 1 is offline, so "up" becomes the source, typed HESP.
        assertEquals(server.src(LiveServer.Endpoint("up")), sourceOfContent!!.src)
        assertEquals(SourceType.HESP, sourceOfContent!!.type)
        waitUntil { "endpointloaded" in liveEvents }
        assertEquals(listOf("distributionloadstart", "distributionloaded", "endpointloaded"), liveEvents)
    }

    @Test
    fun aTokenProtectedEndpointIsAnErrorUntilTheAuthTokenIsSet() {
        server.streams["locked"] = LiveServer.Stream("locked", token = "t")
        server.distributions["f"] = LiveServer.Distribution("f", listOf(LiveServer.Endpoint("locked")))
        playChannel("f")
        waitUntil { "error" in playerEvents }
        // Without the token the locked endpoint is an error, and no source reaches the content
        // player.
        assertEquals(null, sourceOfContent)

        theoLive.authToken = "t"
        // The same channel is played again, and its manifest request now carries the token.
        playChannel("f")
        waitUntil { sourceOfContent != null }
        assertTrue(server.requests.last { it.startsWith("/hesp/locked/manifest.json") }.endsWith("?token=t"))
    }

    @Test
    fun aDiscoveryServiceThatIsDownIsAnErrorOfThePlayer() {
        server.available = false
        // No channel needs to exist: the discovery service being down is itself the error.
        playChannel("d")
        waitUntil { "error" in playerEvents }
        assertEquals(null, sourceOfContent)
    }

    @Test
    fun anOfflineChannelIsCheckedAgainUntilAnEndpointComesOnline() {
        server.distributions["o"] = LiveServer.Distribution("o", listOf(LiveServer.Endpoint("later")))
        playChannel("o")
        waitUntil { "distributionoffline" in liveEvents }
        server.streams["later"] = LiveServer.Stream("later")
        // Once the stream exists, 15 seconds of looper time let the integration check the channel
        // again and take the endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil { sourceOfContent != null }
        assertEquals(server.src(LiveServer.Endpoint("later")), sourceOfContent!!.src)
    }

    @Test
    fun aHespChannelPlaysThroughTheMediaPlayerAndGoLiveSeeksToTheLivePoint() {
        server.streams["s"] = LiveServer.Stream("s")
        server.distributions["h"] = LiveServer.Distribution("h", listOf(LiveServer.Endpoint("s")))
        playChannel("h")
        waitUntil { sourceOfContent != null }
        integration.play()
        // Each selected track starts with an initialization request at the live point; its emsg
        // initdata numbers the continuation requests that follow.
        waitUntil { server.requests.containsAll(listOf("/hesp/s/video/v360/cont/2", "/hesp/s/audio/a128/cont/2")) }
        assertTrue("/time" in server.requests)
        for (track in listOf("video/v360", "audio/a128")) {
            val (init, first, second) = server.requests.filter { it.contains(track) }
            // The init path ends in a time; divided by SEGMENT_MS plus one, it gives the first
            // continuation, so a time of 30 segment lengths must be followed by continuations 31
            // and 32.
            val next = init.substringAfter("/init/").toLong() / LiveServer.SEGMENT_MS + 1
            assertEquals(listOf("/hesp/s/$track/cont/$next", "/hesp/s/$track/cont/${next + 1}"), listOf(first, second))
        }
        waitUntil { "durationchange" in playerEvents }
        // A live stream reports an infinite duration.
        assertEquals(Double.POSITIVE_INFINITY, integration.duration, 0.0)
        // The live speed control is on, as the media player's latency manager has it by default.
        assertTrue(integration.latencyManager.isMonitoringLivePlayback)
        val seekable = integration.seekable
        // The seekable window is 30 seconds wide, within 0.1 s.
        assertEquals(30.0, seekable.getEnd(0) - seekable.getStart(0), 0.1)

        // The media player's HESP API, reached through the players that forward it, knows no manifest.
        assertNull(integration.hespApi.manifest)

        // Seeking to 0 leaves the live point; goLive must bring currentTime back to within half a
        // second of the window's end.
        integration.currentTime = 0.0
        waitUntil { integration.currentTime == 0.0 }
        theoLive.goLive()
        waitUntil { integration.currentTime > 0.0 }
        assertEquals(integration.seekable.getEnd(0), integration.currentTime, 0.5)
    }
}
