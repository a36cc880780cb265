package com.valsafen.android.internal.theolive

import android.os.Looper
import android.widget.FrameLayout
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.player.Player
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The live integration as the player chain joins it: first in the chain, backed by the player of the content. */
@RunWith(RobolectricTestRunner::class)
class TheoLiveIntegrationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LiveServer().also { System.setProperty("valsafen.theolive.discovery.host", it.url) }
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    private val config = object : ValsaFenConfig {
        override val useSystemCaptionStyle = false
        override val isMultiSession = false
        override val network: NetworkConfiguration? = null
        override val isTunnelingEnabled = false
        override val hlsDateRange = false
    }
    private val content = DelegatingPlayer(
        context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )
    private val player = object : Player {
        override val textTracks get() = content.textTracks
    }
    private val integration = TheoLiveIntegration(player, network, context).also { it.backingPlayer = content }
    private val theoLive = TheoLiveImpl(integration)
    private val liveEvents = mutableListOf<String>()
    private val playerEvents = mutableListOf<String>()

    init {
        ShadowChoreographer.setPaused(true)
        theoLive.addAllEventListener { liveEvents += it.type.toString() }
        integration.addAllEventListener { playerEvents += it.type.toString() }
    }

    @After
    fun close() {
        integration.destroy(null)
        server.close()
    }

    private fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("not reached; live events $liveEvents, player events $playerEvents, requests ${server.requests}", condition())
    }

    private fun playChannel(id: String) = integration.setSource(SourceDescription(listOf(TheoLiveSource(id))), config, null)

    private val sourceOfContent get() = content.source?.sources?.single()

    @Test
    fun theFirstOnlineEndpointByPriorityBecomesTheSourceOfTheContentPlayer() {
        server.streams["up"] = LiveServer.Stream("up")
        server.distributions["e"] = LiveServer.Distribution("e", listOf(LiveServer.Endpoint("up", priority = 2), LiveServer.Endpoint("down", priority = 1)), versions = setOf(3))
        playChannel("e")
        waitUntil { sourceOfContent != null }
        assertEquals(server.src(LiveServer.Endpoint("up")), sourceOfContent!!.src)
        assertEquals(SourceType.HESP, sourceOfContent!!.type)
        assertEquals(server.requests.toString(), listOf("/hesp/down/manifest.json", "/hesp/up/manifest.json"), server.requests.filter { it.startsWith("/hesp") }.take(2))
        waitUntil { "endpointloaded" in liveEvents }
        assertEquals(listOf("distributionloadstart", "distributionloaded", "endpointloaded"), liveEvents)
    }

    @Test
    fun aTokenProtectedEndpointIsAnErrorUntilTheAuthTokenIsSet() {
        server.streams["locked"] = LiveServer.Stream("locked", token = "t")
        server.distributions["f"] = LiveServer.Distribution("f", listOf(LiveServer.Endpoint("locked")))
        playChannel("f")
        waitUntil { "error" in playerEvents }
        assertEquals(null, sourceOfContent)

        theoLive.authToken = "t"
        playChannel("f")
        waitUntil { sourceOfContent != null }
        assertTrue(server.requests.last { it.startsWith("/hesp/locked/manifest.json") }.endsWith("?token=t"))
    }
}
