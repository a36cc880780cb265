/*
 * Turns a live-channel source into a playable one before it reaches the player behind it.
 * setSource either passes a non-channel source to the swapped player, or launches the channel
 * selection in a coroutine on the main dispatcher. The selected distribution, endpoint and source
 * live in shared fields, which the token interceptor reads on every HTTP request. The caller's
 * result callback is kept until one outcome takes it: an online endpoint or an error. destroy
 * cancels the scope and removes the interceptor, after which no selection can run.
 */
package com.valsafen.android.internal.player

import android.content.Context
import android.content.res.Configuration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.player.Player
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.api.theolive.TheoLiveSource
import com.valsafen.android.internal.cmcd.CmcdProvider
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.event.player.theolive.DistributionLoadStartEventImpl
import com.valsafen.android.internal.event.player.theolive.DistributionOfflineEventImpl
import com.valsafen.android.internal.event.player.theolive.EndpointLoadedEventImpl
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.source.ConnectOptionsInternal
import com.valsafen.android.internal.source.ForcePlayoutDelayInternal
import com.valsafen.android.internal.source.MillicastSource
import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.theolive.utils.ChannelDeferred
import com.valsafen.android.internal.theolive.utils.DistributionService
import com.valsafen.android.internal.util.ResultCallback
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The live-channel integration, first in the player chain. A THEOLIVE source names a distribution:
 * the discovery service is asked for it, an endpoint is selected and health-checked, and the
 * endpoint's source (HESP, HLS or Millicast) is set on the backing player. Any other source goes
 * straight through. [valsaFen] is the player that creates it (PlayerImpl), typed by what it is
 * to this class.
 */
internal class TheoLiveIntegration(
    private val valsaFen: Player,
    private val network: NetworkManager,
    private val context: Context,
) : SwappableContentPlayer(DummyContentPlayer()), RoutableIntegration {

    override fun getType(): IntegrationType = IntegrationType.THEO_LIVE

    /** The live-channel events; TheoLiveImpl re-dispatches them. */
    val events = DefaultEventDispatcher<TheoLiveEvent<*>>()

    /** Sent as the `token` query parameter of each request to a host of the channel's endpoints. */
    var authToken: String? = null

    /**
     * Read by deviceType: while true, each discovery request names the device as chromecast, even
     * on a television.
     */
    var isCasting = false

    /** The player's cast connection callback while a channel is loaded: the channel goes to the cast device and back. */
    private val castingCallback = CastingCallback(this)

    /**
     * The player's CMCD provider: PlayerImpl creates it after this integration, so it is handed in
     * here; it is then told the channel's events and each distribution that loads.
     */
    var cmcdProvider: CmcdProvider? = null
        set(value) {
            field = value
            // Handing the event dispatcher over on assignment lets the provider subscribe whenever
            // PlayerImpl sets it; assigning null only clears the field.
            value?.updateTheoLiveEvents(events)
        }

    /**
     * Health checks go through the same NetworkManager that carries this integration's other
     * requests.
     */
    internal val endpointSelector = EndpointSelector(EndpointHealthChecker(network))
    /**
     * These three fields are cleared at the start of every setSource, so they never describe an
     * earlier source. currentDistribution is also what the token interceptor and the casting path
     * read.
     */
    internal var currentDistribution: ChannelDistribution? = null
    internal var currentEndpoint: Endpoint? = null
    internal var currentSource: TypedSource? = null

    /**
     * Created on the first channel load and reused afterwards, so the THEOLive config of that
     * first load stays in effect for later channels.
     */
    private var distributionService: DistributionService? = null
    private var liveSource: TheoLiveSource? = null
    private var liveConfig: ValsaFenConfig? = null
    /**
     * Kept from setSource until takeCallback hands it to exactly one outcome; a new setSource
     * replaces it.
     */
    private var sourceCallback: ResultCallback<Void>? = null
    /**
     * The main dispatcher keeps the selection and the state it writes on the main thread.
     * SupervisorJob stops one failed selection from cancelling the scope, so later loads can still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Cancelled on every setSource and when casting starts, so an older channel cannot later set
     * its endpoint.
     */
    private var selection: Job? = null

    private val tokenInterceptor = object : HTTPInterceptor {
        override suspend fun onRequest(request: InterceptableHTTPRequest) {
            val token = authToken ?: return
            // Each endpoint contributes the authority of its first URL: HESP, then HLS, then HLS
            // MPEG-TS. An endpoint with only a Millicast source contributes no host.
            val hosts = currentDistribution?.endpoints.orEmpty()
                .mapNotNull { it.hespSrc ?: it.hlsSrc ?: it.hlsMpegTsSrc }
                .map { URL(it).authority }
            val url = request.url
            // Authority includes the port, so a host on a different port gets no token.
            if (url.authority in hosts) {
                // The token becomes the last query parameter and is appended without URL-encoding.
                // A URL without a query gets ?token=T; one with q=1 gets q=1&token=T.
                request.url = URL(url.toString() + (if (url.query == null) "?" else "&") + "token=" + token)
            }
        }
    }

    init {
        // Registered once for the integration's lifetime; destroy removes it again.
        network.addHTTPInterceptor(tokenInterceptor)
    }

    override var backingPlayer: ContentPlayer = player
        set(value) {
            field = value
            // Each assignment also swaps the delegate, so the calls this class forwards go to the
            // new player.
            swapPlayer(value)
        }

    /**
     * The chain sees this integration itself as its content player, so every call passes through
     * these overrides first.
     */
    override val contentPlayer: ContentPlayer
        get() = this

    override fun setup() {
        // nothing to do
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        // Cancelling first stops a previous channel's selection before the state it would write is
        // cleared.
        selection?.cancel()
        currentDistribution = null
        currentEndpoint = null
        currentSource = null
        // Taken before liveSource is replaced, so the cast callback is removed only when leaving a
        // channel.
        val wasLive = liveSource != null
        // Only the first source is examined, so a channel listed second is passed through as an
        // ordinary source. A null description also leaves liveSource null.
        liveSource = source?.sources?.firstOrNull() as? TheoLiveSource
        if (liveSource == null) {
            if (wasLive) valsaFen.cast.chromecast.setConnectionCallback(null)
            super.setSource(source, config, callback)
            return
        }
        valsaFen.cast.chromecast.setConnectionCallback(castingCallback)
        // Config and callback are kept because the backing player only gets its source later, in
        // handleChannelOnline.
        liveConfig = config
        sourceCallback = callback
        val entry = distributionEntry()
        // Dispatched before the coroutine is launched, so listeners see load start before any
        // endpoint or offline event of this load.
        events.dispatchEvent(DistributionLoadStartEventImpl(liveSource!!.src))
        selection = scope.launch { runChannelSelection(entry) }
    }

    private fun distributionEntry(): ChannelDeferred {
        // Callable only while a channel is loaded; otherwise checkNotNull throws
        // IllegalStateException.
        val live = checkNotNull(liveSource)
        val service = distributionService
            ?: DistributionService(network, liveConfig?.theoLive ?: THEOLiveConfig.Builder().build()).also { distributionService = it }
        // The request is built on each call, so the device type reflects the current casting
        // state. The second argument is always null here.
        return service.getDistribution(live.src, null, live.headers.orEmpty(), deviceType(), live.profile)
    }

    private fun deviceType(): String = when {
        // Casting is checked first, so a casting TV reports chromecast.
        isCasting -> "chromecast"
        // The UI mode is masked to its type: a television gives tv, and every other type gives
        // mobile.
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
        else -> "mobile"
    }

    /** The endpoint becomes the source of the backing player. */
    fun handleChannelOnline(endpoint: Endpoint, entry: ChannelDeferred) {
        val source = endpoint.toSource()
        // An endpoint with none of the four sources fails the load with SOURCE_INVALID and uses up
        // the callback; no endpoint event is dispatched.
        if (source == null) {
            reportError(ValsaFenException(ErrorCode.SOURCE_INVALID, "The live endpoint has no source to play."))
            return
        }
        currentEndpoint = endpoint
        currentSource = source
        events.dispatchEvent(EndpointLoadedEventImpl(endpoint))
        // This calls super rather than this.setSource, so the resolved source is not treated as a
        // new channel and the channel state stays. The callback is taken here, so it fires at most
        // once.
        super.setSource(SourceDescription(listOf(source)), checkNotNull(liveConfig), takeCallback())
    }

    /** Every endpoint is offline: the channel is looked up again after [CHECK_LIVE_INTERVAL]. */
    suspend fun handleChannelOffline(entry: ChannelDeferred) {
        // liveSource must still be set here, or checkNotNull throws.
        events.dispatchEvent(DistributionOfflineEventImpl(checkNotNull(liveSource).src))
        // delay is cancellable, so a new setSource or destroy during the wait stops the retry.
        delay(CHECK_LIVE_INTERVAL)
        // The retry reuses the same ChannelDeferred; no new discovery request is created here.
        runChannelSelection(entry)
    }

    fun handleLiveChannelNotFound(exception: Exception) {
        // Reported as SOURCE_INVALID, keeping the original exception as the cause.
        reportError(ValsaFenException(ErrorCode.SOURCE_INVALID, "Live channel not found: ${exception.message}", exception))
    }

    fun reportError(exception: ValsaFenException) {
        // The error goes through this player's own dispatchEvent, not through events, so it
        // reaches listeners as a player ErrorEvent.
        dispatchEvent(ErrorEventImpl(Date(), exception))
        // The callback receives null as its result; a second error in the same load finds no
        // callback left.
        takeCallback()?.onResult(null)
    }

    /**
     * Returns the kept callback and clears it, so each setSource's callback is delivered at most
     * once.
     */
    private fun takeCallback(): ResultCallback<Void>? = sourceCallback.also { sourceCallback = null }

    /**
     * The source of the channel for the player it now plays on: while casting, the channel itself,
     * looked up again for the cast device; back on this device, the channel's selection runs again.
     */
    suspend fun getCastSourceAndUpdateDistributionState(): SourceDescription? {
        // Without a channel, the current source goes on unchanged.
        val live = liveSource ?: return source
        val entry = distributionEntry()
        if (isCasting) {
            selection?.cancel()
            // While casting, the local selection stops and the distribution requested as
            // chromecast is awaited.
            currentDistribution = entry.await()
        } else {
            // Back on the device, the selection runs inline in the caller's coroutine, so this
            // returns only after it finishes.
            runChannelSelection(entry)
        }
        // Either way the receiving player gets the channel description itself, not the resolved
        // endpoint.
        return SourceDescription(listOf(live))
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        // After this the scope launches nothing, so a later setSource would start no selection.
        scope.cancel()
        network.removeHTTPInterceptor(tokenInterceptor)
        super.destroy(detachOnly, callback)
    }

    private fun Endpoint.toSource(): TypedSource? {
        millicastSrc?.let {
            // The WebRTC playout delay, when present, becomes a forced minimum and maximum;
            // otherwise the connect options carry null.
            val delay = it.webrtc?.playoutDelayMs?.let { d -> ForcePlayoutDelayInternal(d.minimum, d.maximum) }
            // Millicast wins over HESP and HLS when an endpoint has several sources. Without a
            // director URL, the default API URL is used.
            return MillicastSource(it.name, it.accountId, it.subscriberToken, it.directorUrl ?: MillicastSource.API_URL, ConnectOptionsInternal(delay))
        }
        hespSrc?.let { return TypedSource(it, type = SourceType.HESP) }
        // HLS is preferred over MPEG-TS HLS, and both play as SourceType.HLS. The result is null
        // when the endpoint has neither.
        return (hlsSrc ?: hlsMpegTsSrc)?.let { TypedSource(it, type = SourceType.HLS) }
    }
}
