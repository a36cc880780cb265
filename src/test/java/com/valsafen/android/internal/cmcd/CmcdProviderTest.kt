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
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

    // What the player core would answer: 5 s played of 0..35 s buffered, an HLS source, 3.2 Mbit/s.
    private fun <T> fake(type: Class<T>, answers: Map<String, Any?> = emptyMap()): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
            when {
                m.name in answers -> answers[m.name]
                m.returnType == Double::class.javaPrimitiveType -> 0.0
                m.returnType == Int::class.javaPrimitiveType -> 0
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType.isInterface -> fake(m.returnType)
                else -> null
            }
        })

    private val player = fake(ContentPlayer::class.java, mapOf(
        "getCurrentTime" to 5.0, "getVolume" to 0.505,
        "getBuffered" to TimeRangesImpl(listOf(TimeRangeImpl(0.0, 35.0))),
        "getVideoTracks" to VideoMediaTrackList(), "getAudioTracks" to AudioMediaTrackList(),
        "getMetrics" to fake(com.valsafen.android.api.metrics.Metrics::class.java, mapOf("getCurrentBandwidthEstimate" to 3_200_000.0)),
        "getSource" to SourceDescription(listOf(TypedSource.Builder("http://x/a.m3u8").type(SourceType.HLS).build()))))

    init { Environment2.createInstance(context) }

    @After
    fun stop() = server.close()

    private fun provider(config: CMCDConfiguration) =
        CmcdProvider(player, network, LifecycleManager(), fake(Ads::class.java), config, mainDispatcher = Dispatchers.Unconfined)

    @Test
    fun mediaRequestsCarryTheCmcdHeaders() {
        server.on("/") { it.reply(200, "ok") }
        provider(CMCDConfiguration(externalSessionId = "ext", requestMode = true)).updateCmcdSourceConfiguration(null)
        runBlocking {
            network.createInterceptableRequest("GET", server.url("/video/1.ts"), emptyMap()).open().getBody()
            network.createInterceptableRequest("GET", server.url("/other.bin"), emptyMap()).open().getBody()
        }
        val (video, other) = server.received
        assertEquals("bl=30000,com.dolby.optiview-sq=1,mtp=3200,su", video.headers.getFirst("CMCD-Request"))
        assertEquals("ot=v", video.headers.getFirst("CMCD-Object"))
        val session = video.headers.getFirst("CMCD-Session")
        assertTrue(session, session.contains("com.dolby.optiview-eid=\"ext\"") && session.contains("sf=h") && session.contains("v=2"))
        assertEquals("com.dolby.optiview-m=false,com.dolby.optiview-vo=51", video.headers.getFirst("CMCD-Status"))
        assertEquals(null, other.headers.getFirst("CMCD-Request"))
    }

    @Test
    fun monitoringSendsTimeIntervalEventsToTheEndpointsAndSurvivesOneThatRefuses() {
        server.on("/cmcd") { it.reply(200, "") }
        val refused = java.net.ServerSocket(0).use { it.localPort }
        val cmcd = provider(CMCDConfiguration(eventEndpoints = listOf(
            CMCDEndpointConfiguration("http://127.0.0.1:$refused/cmcd"), CMCDEndpointConfiguration(server.url("/cmcd").toString()))))
        val deadline = System.currentTimeMillis() + 10_000
        while (server.received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        cmcd.destroy()
        val event = server.received.first()
        assertEquals("POST", event.method)
        assertEquals("application/cmcd", event.headers.getFirst("Content-Type"))
        assertTrue(event.body, event.body.contains("e=t"))
    }
}
