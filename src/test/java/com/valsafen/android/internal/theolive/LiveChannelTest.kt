/*
 * Tests channel discovery and endpoint selection against a LiveServer whose URL becomes the
 * discovery host system property while the fields are made. DistributionService returns a deferred
 * entry per channel, which the tests await; EndpointSelector then picks an endpoint by requesting
 * each candidate's manifest. The tests cover all three discovery versions, reuse of a cached
 * lookup, a new fetch after a failed one, failover from an offline endpoint, a 403 answer and
 * weighted random choice.
 */
package com.valsafen.android.internal.theolive

import org.robolectric.RuntimeEnvironment
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.EndpointHealthChecker
import com.valsafen.android.internal.player.EndpointResult
import com.valsafen.android.internal.player.EndpointSelector
import com.valsafen.android.internal.theolive.model.channel.tryParseDiscoveryResponseV2
import com.valsafen.android.internal.theolive.utils.ChannelDeferred
import com.valsafen.android.internal.theolive.utils.DistributionService
import kotlinx.coroutines.runBlocking
import live.LiveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Channel discovery and endpoint selection against the live stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveChannelTest {
    /**
     * Set in the first field initializer, so the property is in place before the service is made.
     */
    private val server = LiveServer().also { System.setProperty("valsafen.theolive.discovery.host", it.url) }
    private val network = NetworkManager(null, ContextNetworkFactory(RuntimeEnvironment.getApplication()))
    private val service = DistributionService(network, THEOLiveConfig.Builder().build())
    private val selector = EndpointSelector(EndpointHealthChecker(network))

    @After
    fun close() = server.close()

    private fun discover(id: String) = service.getDistribution(id, "org", deviceType = "tv", profile = null)

    @Test
    fun eachDiscoveryVersionIsParsedAndTheAnswerCached() = runBlocking {
        for ((id, version) in listOf("a" to 1, "b" to 2, "c" to 3)) {
            server.distributions[id] = LiveServer.Distribution(id, listOf(LiveServer.Endpoint("s", priority = 2)), versions = setOf(version))
            val endpoint = discover(id).await().endpoints.single()
            assertEquals(server.src(LiveServer.Endpoint("s")), endpoint.hespSrc)
            // A version-1 answer gives priority 1 whatever was served; versions 2 and 3 keep the
            // served 2.
            assertEquals(if (version == 1) 1 else 2, endpoint.priority)
        }
        // For "c", served only in version 3, both version-2 paths were asked before the version-3
        // one.
        assertEquals(
            listOf("v2/publications/c", "v2/distributions/c", "v3/organizations/org/distributions/c"),
            server.requests.takeLast(3).map { it.substringBefore('?').drop(1) },
        )
        assertTrue(server.requests.last().endsWith("?deviceType=tv&osName=android&sdkType=native"))
        // A V2 answer's parameters stay with its distribution.
        assertEquals(mapOf("k" to "v"), tryParseDiscoveryResponseV2("""{"id":"p","name":"P","endpoints":[],"parameters":{"k":"v"}}""")?.parameters)
        val count = server.requests.size
        assertSame(discover("c"), discover("c"))
        discover("c").await()
        assertEquals(count, server.requests.size)
    }

    @Test
    fun aFailedLookupIsFetchedAgainAndCancelStartsNoFetch() = runBlocking {
        server.distributions["d"] = LiveServer.Distribution("d", listOf(LiveServer.Endpoint("s")))
        server.available = false
        val entry = discover("d")
        try {
            entry.await(); fail()
        } catch (e: ChannelDeferred.NoDistributionFoundException) {
        }
        val count = server.requests.size
        // Cancelling the failed entry starts no fetch; awaiting it once the server is back fetches
        // and succeeds.
        entry.cancel()
        assertEquals(count, server.requests.size)
        server.available = true
        assertEquals("d", entry.await().id)
    }

    @Test
    fun anOfflineEndpointFailsOverToTheNextPriority() = runBlocking {
        server.streams["up"] = LiveServer.Stream("up")
        server.distributions["e"] = LiveServer.Distribution("e", listOf(LiveServer.Endpoint("up", priority = 2), LiveServer.Endpoint("down", priority = 1)), versions = setOf(3))
        val result = selector.selectLiveEndpoint(discover("e").await(), null, null)
        assertEquals(server.src(LiveServer.Endpoint("up")), (result as EndpointResult.SuccessResult).endpoint.hespSrc)
        // "down", at priority 1, is tried first; it has no stream, so the selector moves on to
        // "up".
        assertEquals(listOf("/hesp/down/manifest.json", "/hesp/up/manifest.json"), server.requests.filter { it.startsWith("/hesp") })
    }

    @Test
    fun anEndpointAnswering403IsInvalidSecurity() = runBlocking {
        server.streams["locked"] = LiveServer.Stream("locked", token = "t")
        server.distributions["f"] = LiveServer.Distribution("f", listOf(LiveServer.Endpoint("locked"), LiveServer.Endpoint("gone", srcType = "hls")))
        assertTrue(selector.selectLiveEndpoint(discover("f").await(), null, null) is EndpointResult.InvalidSecurityResult)
    }

    @Test
    fun weightZeroAndTheCurrentEndpointAreAvoided() = runBlocking {
        server.distributions["g"] = LiveServer.Distribution("g", listOf(LiveServer.Endpoint("x", weight = 0), LiveServer.Endpoint("y", weight = 1), LiveServer.Endpoint("z", weight = 1)))
        val (x, y, z) = discover("g").await().endpoints
        // x has weight 0 and y is the current endpoint, so z is the only choice in twenty draws;
        // an endpoint that is both current and alone is still returned.
        repeat(20) { assertSame(z, selector.selectWeightedRandom(listOf(x, y, z), y)) }
        assertSame(y, selector.selectWeightedRandom(listOf(y), y))
    }
}
