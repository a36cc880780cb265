/*
 * Fetches one channel distribution from the discovery service as a coroutine Deferred, started as
 * soon as the object is built. update launches a fetch that tries each candidate base URL in turn
 * and keeps the first result that parses; await reuses that result unless the last fetch failed or
 * is older than 60 minutes, and then starts a new fetch first. The isError flag is set by the
 * Deferred's completion handler on the scope's threads and cleared by update, so it is shared
 * between the caller and those threads.
 */
package com.valsafen.android.internal.theolive.utils

import android.net.Uri
import android.util.Log
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import java.net.URL
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class ChannelDeferred(
    private val distributionId: String,
    private val organizationId: String?,
    private val network: NetworkManager,
    private val config: THEOLiveConfig,
    val deviceType: String,
    private val headers: Map<String, String>,
    private val profile: String?,
    private val scope: CoroutineScope,
) {
    class NoDistributionFoundException() : Exception("No suitable distribution found.")

    /**
     * True once the current fetch completed with any throwable, including the
     * CancellationException from cancel.
     */
    private var isError : Boolean = false
    /**
     * Always assigned by the init call to update, so it is set before any other method reads it.
     */
    private lateinit var result: Deferred<ChannelDistribution>
    /**
     * Start of the current fetch, used by await for the 60-minute refresh.
     */
    private var creationTime: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    init {
        update()
    }

    private fun onFetchCompleted(e: Throwable?) {
        if (e != null) {
            isError = true
        }
    }

    @Suppress("SwallowedException")
    private suspend fun fetchDistribution(
        apiUrl: String,
        organizationId: String?,
        distributionId: String,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
    ) : ChannelDistribution? = withContext(Dispatchers.IO) {
        if (Logger2.isTagEnabled("THEO_Live")) {
            val message = "fetchDistribution with distributionId $distributionId and organizationId $organizationId"
            Log.d("THEO_Live", message)
            Logger2.dispatchLog(Log.DEBUG, "THEO_Live", message)
        }

        // The version comes from the base URL and drives both the path layout and the parser; for
        // example a base ending in v2/publications/ yields V1.
        val version= tryToGuessVersion(apiUrl)
        val uri = Uri.parse(apiUrl)
        val builder = uri.buildUpon()
        // V3 builds base/organizations/{org}/distributions/{id}, or base/distributions/{id} when
        // no organization is given; appendPath encodes each id.
        if (version == ApiVersion.V3)
        {
            if (organizationId != null) {
                builder.appendEncodedPath("organizations").appendPath(organizationId)
            }
            builder.appendEncodedPath("distributions").appendPath(distributionId)

        }
        else
        {
            // V1 and V2 append the id directly to the base.
            builder.appendPath(distributionId)

        }

        for (item in queryParameters) {
            builder.appendQueryParameter(item.key, item.value)
        }

        val url = URL(builder.build().toString())

        network.createInterceptableRequest(
            method = "GET",
            url = url,
            headers = headers.toMutableMap(),
        ).use {
            try {
                if (Logger2.isTagEnabled("THEO_Live")) {
                    val message = "fetching from $url"
                    Log.d("THEO_Live", message)
                    Logger2.dispatchLog(Log.DEBUG, "THEO_Live", message)
                }

                val response = it.open()
                // A non-200 status, an IOException or a failed parse gives null, which makes
                // update move on to the next base URL.
                if (response.status != 200) {
                    return@withContext null
                }

                val content = response.getBody().decodeToString()
                val dist = tryParseDiscoveryResponse(content, version)
                // Copies the distribution-level target latency onto every endpoint.
                dist?.endpoints?.forEach { endpoint ->
                    endpoint.targetLatency = dist.targetLatency
                }
                return@withContext dist
            } catch (e: IOException) {
                return@withContext null
            }
        }
    }

    /**
     * Example: if the last fetch threw NoDistributionFoundException, isError is true, so this call
     * starts a fresh fetch instead of rethrowing the old failure.
     */
    suspend fun await(): ChannelDistribution {
        if(!isError) {
            if (creationTime.elapsedNow() > 60.minutes) {
                update()
            }
        } else {
            update()
        }
        return result.await()
    }

    /**
     * Cancelling completes the Deferred with a CancellationException, so onFetchCompleted sets
     * isError and the next await fetches again.
     */
    fun cancel() {
        return result.cancel()
    }

    /**
     * Resets the flag and the timestamp before launching, so await treats the new Deferred as
     * fresh.
     */
    fun update() {
        isError = false
        creationTime = TimeSource.Monotonic.markNow()
        result = scope.async {
            // Order of attempts: a non-empty configured discoveryUrl first, then publications
            // (V1), distributions (V2) and v3.
            val baseUrls = mutableListOf<String>()
            if (!config.discoveryUrl.isNullOrEmpty()) {
                baseUrls.add(config.discoveryUrl!!)
            }
            // The discovery host, which a run or a test may point elsewhere with
            // -Dvalsafen.theolive.discovery.host=<url ending in />.
            val host = System.getProperty("valsafen.theolive.discovery.host") ?: "https://discovery.theo.live/"
            baseUrls.add(host + "v2/publications/")
            baseUrls.add(host + "v2/distributions/")
            baseUrls.add(host + "v3/")

            val parameters: MutableMap<String, String> = LinkedHashMap()

            // Chromecast sends the web sdkType and no osName; every other device type sends
            // android and native.
            if (this@ChannelDeferred.deviceType == "chromecast") {
                parameters["deviceType"] = deviceType
                parameters["sdkType"] = "web"
            } else {
                parameters["deviceType"] = deviceType
                parameters["osName"] = "android"
                parameters["sdkType"] = "native"
            }

            if (this@ChannelDeferred.profile != null) {
                parameters["profile"] = this@ChannelDeferred.profile
            }
            // The first non-null result wins, and later base URLs are not tried.
            for (baseUrl in baseUrls) {
                val result = fetchDistribution(baseUrl, organizationId, distributionId, parameters, headers)
                if (result != null) {
                    return@async result
                }
            }

            // Reached only when every base URL gave null; await rethrows this, and the completion
            // handler marks the error.
            throw NoDistributionFoundException()
        }
        // Runs on success, failure or cancellation alike.
        result.invokeOnCompletion {
            onFetchCompleted(it)
        }
    }
}
