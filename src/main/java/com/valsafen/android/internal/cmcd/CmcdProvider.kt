/*
 * Turns player, HESP and live-channel events into CMCD state records and reports them with player
 * metrics. Each event opens a CmcdStateTracker through pushStateBuilder, which builds the previous
 * tracker into states. encodeAndClearStates drains that list into one base64 JSON header, sent
 * either by CmcdInterceptor on video requests or by the quit flush to the bye URL. Monitoring
 * starts from a player configuration at construction or a later source configuration; it registers
 * the listeners stopMonitoring removes and launches the MeasurementTicker and TimeIntervalReporter
 * loops on the main dispatcher. Interceptor installation follows requestMode and InterceptorState.
 */
package com.valsafen.android.internal.cmcd

import android.util.Base64
import android.util.Log
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.cmcd.CMCDEndpointConfiguration
import com.valsafen.android.api.cmcd.CMCDSourceConfiguration
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.CanPlayThroughEvent
import com.valsafen.android.api.event.player.ContentProtectionErrorEvent
import com.valsafen.android.api.event.player.ContentProtectionSuccessEvent
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.LicenseRequestGeneratedEvent
import com.valsafen.android.api.event.player.PauseEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.PlayingEvent
import com.valsafen.android.api.event.player.SeekingEvent
import com.valsafen.android.api.event.player.WaitingEvent
import com.valsafen.android.api.event.player.theolive.DistributionLoadStartEvent
import com.valsafen.android.api.event.player.theolive.DistributionOfflineEvent
import com.valsafen.android.api.event.player.theolive.IntentToFallbackEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes
import com.valsafen.android.api.event.track.mediatrack.video.ActiveQualityChangedEvent
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.event.track.mediatrack.video.list.AddTrackEvent
import com.valsafen.android.api.event.track.mediatrack.video.list.VideoTrackListEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.ads.cmcd.AdEventReporter
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.theolive.model.channel.ChannelDistribution
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.SourceTypeGuesser
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.text.Charsets

internal class CmcdProvider @JvmOverloads constructor(private val player: ContentPlayer,
                            internal val network: NetworkManager,
                            private val lifecycleManager: LifecycleManager,
                            ads: Ads,
                            private val cmcdPlayerConfiguration: CMCDConfiguration? = null,
                            private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
                            private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main) {

    /**
     * Set by updateCmcdSourceConfiguration. When its requestMode is non-null it overrides the
     * player configuration's, while its event endpoints are added to the player's.
     */
    private var cmcdSourceConfiguration: CMCDSourceConfiguration? = null

    /**
     * Stays HESP until a source change or setSourceType; buildSessionParams maps it to the
     * streaming-format token.
     */
    private var sourceType: SourceType = SourceType.HESP
    private var distribution: ChannelDistribution? = null
    /**
     * Derived in updateTheoLiveChannel. While it is null or empty, updateToQuitStateAndFlush
     * records the QUIT state but sends no request.
     */
    private var byeUrl: String? = null
    private var theoliveEvents: EventDispatcher<TheoLiveEvent<*>>? = null

    private val cmcdBasicAdsEventsForwarder = AdEventReporter(ads, this, scope)

    /**
     * Raised by CmcdInterceptor once per tagged request and reported under the sequence-number
     * key; nothing in this class resets it.
     */
    internal var requestSequenceNumber = 0;

    /**
     * Filled from the last license request and sent in the status header; set back to null on each
     * source configuration update.
     */
    private var currentKeySystem: String? = null

    /**
     * Set at the first SEEKING or HESP jump of a seek and cleared only by PLAYING, so repeated
     * seek events add one state.
     */
    private var isSeeking = false
    /**
     * Stays false until the first PLAYING. Until then WAITING, SEEKING and HESP jumps record
     * nothing, and requests are marked startup.
     */
    private var didFirstPlaying = false

    /**
     * session feeds the headers and events. It is the player session at construction and is
     * replaced on each source configuration update by one built with playerSession passed in.
     */
    private var session: CmcdSession? = null
    private var playerSession: CmcdSession? = null

    /**
     * Null means the loop is not running. Every launch site checks for null first and every cancel
     * sets it back, so a second loop is not started over a live one.
     */
    private var metricsLoopTimer: Job? = null
    private var timeIntervalLoopTimer: Job? = null

    private var isMonitoring = false;

    /**
     * Set false on activity pause and true on resume; a rebuffer recorded while false gets the
     * reason "invisible".
     */
    private var isVisible = true;

    /**
     * Set by rebuffering, seeking and HESP jumps, and cleared by PLAYING and CANPLAYTHROUGH.
     * collectPlayerMetrics reports startup while this is set or before the first PLAYING.
     */
    private var isStartupFlagNeeded = true;

    /**
     * ACTIVE means networkInterceptor is added to network. FORCE_DISABLED is left only through
     * clearForceDisableInterceptorsOverride or clearTheoLiveConfiguration, and while it holds,
     * updateInterceptor neither adds nor removes.
     */
    private var interceptorState: InterceptorState = InterceptorState.DISABLED;

    /**
     * Built state records waiting to be sent, oldest first; pushStateBuilder and the quit flush
     * append, and encodeAndClearStates empties it.
     */
    internal val states: MutableList<CMCDState> = mutableListOf()

    /**
     * The open record. It is built into states only when the next one is pushed, when a header
     * drains states, or when the quit flush runs.
     */
    internal var stateBuilder: CmcdStateTracker? = null;

    /**
     * Clears the seek and startup flags, so a later WAITING counts as rebuffering again and
     * requests stop being marked startup.
     */
    private fun onPlayingEvent(player: ContentPlayer, event: PlayingEvent) {
        didFirstPlaying = true;
        isSeeking = false;
        isStartupFlagNeeded = false;
        pushStateBuilder(CmcdStateTracker(CmcdPlayerState.PLAYING, null, null, player));
    }

    private fun onWaitingEvent(player: ContentPlayer, event: WaitingEvent) {
        // WAITING before the first PLAYING or during a seek belongs to startup or the seek, so no
        // rebuffering state is pushed; a rebuffer that is pushed marks startup again.
        if (didFirstPlaying && !isSeeking) {
            isStartupFlagNeeded = true;
            pushStateBuilder(
                CmcdStateTracker(
                    CmcdPlayerState.REBUFFERING,
                    if (isVisible) null else "invisible",
                    null,
                    player
                )
            );
        }
    }

    private fun onPauseEvent(player: ContentPlayer, event: PauseEvent) {
        pushStateBuilder(CmcdStateTracker(CmcdPlayerState.PAUSED, null, null, player));
    }

    private fun onSeekingEvent(player: ContentPlayer, event: SeekingEvent) {
        // Only the first SEEKING after playback has begun is recorded; further SEEKING events
        // before the next PLAYING are ignored.
        if (didFirstPlaying && !isSeeking) {
            isSeeking = true;
            isStartupFlagNeeded = true;
            pushStateBuilder(CmcdStateTracker(CmcdPlayerState.SEEKING, "seeking", null, player));
        }
    }

    private fun onCanPlayThroughEvent(event: CanPlayThroughEvent) {
        isStartupFlagNeeded = false;
    }

    private val onPlayingListener = EventListener<PlayingEvent> {
        onPlayingEvent(player, it)
    };

    private val onWaitingListener = EventListener<WaitingEvent> {
        onWaitingEvent(player, it)
    }

    private val onPauseListener = EventListener<PauseEvent> {
        onPauseEvent(player, it)
    }

    private val onSeekingListener = EventListener<SeekingEvent> {
        onSeekingEvent(player, it)
    }

    private val onCanPlayThroughListener = EventListener<CanPlayThroughEvent> {
        onCanPlayThroughEvent(it)
    }

    /**
     * Player errors go through fatalError, which sends an error event, records FATAL_ERROR and
     * flushes to the bye URL.
     */
    private val onErrorListener = EventListener<ErrorEvent> { fatalError(it.errorObject) }

    private val onContentProtectionSuccessListener =
        EventListener<ContentProtectionSuccessEvent> {
            // customEvent suspends while sending, so it runs in its own coroutine on scope instead
            // of inside the listener.
            scope.launch {
                customEvent("contentprotectionsuccess")
            }
        }

    private val onContentProtectionErrorListener = EventListener<ContentProtectionErrorEvent> {
        // The message is read outside the coroutine. With no message, the event is sent without
        // the content-protection error key.
        val errorMessage = it.errorObject?.message
        scope.launch {
            customEvent(
                "contentprotectionerror",
                errorMessage?.let { mapOf(CmcdKey.THEO_CONTENT_PROTECTION_ERROR.key to it) } ?: mapOf()
            )
        }
    }

    private val onLicenseRequestGeneratedListener =
        EventListener<LicenseRequestGeneratedEvent> {
            val keySystem = it.keySystemId;
            // A null key system id sets the value back to null. Otherwise the converted id is sent
            // in the status header until it is replaced or cleared.
            currentKeySystem = keySystem?.toReverseDomain()
        }

    /**
     * Go-live and latency-recovery jumps are recorded as SEEKING with their own reasons. They use
     * the same first-play and one-per-seek guard as player seeks and, like them, are ended by
     * PLAYING.
     */
    private val hespEventListener = object : HespApi.EventListener {
        override fun onGoLive() {
            if (didFirstPlaying && !isSeeking) {
                isSeeking = true;
                isStartupFlagNeeded = true;

                pushStateBuilder(CmcdStateTracker(CmcdPlayerState.SEEKING, "goLive", null, player))
            }
        }

        override fun onLatencyRecoverySeek() {
            if (didFirstPlaying && !isSeeking) {
                isSeeking = true;
                isStartupFlagNeeded = true;

                pushStateBuilder(CmcdStateTracker(CmcdPlayerState.SEEKING, "latencyRecovery", null, player))
            }
        }
    }

    /**
     * A single instance, so removeHTTPInterceptor gets the same object that addHTTPInterceptor was
     * given.
     */
    private val networkInterceptor = CmcdInterceptor(mainDispatcher, this);

    private val onAddVideoTrackListener = EventListener<AddTrackEvent> {
        onAddVideoTrack(it)
    }

    private val onAddAudioTrackListener =
        EventListener<com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent> {
            onAddAudioTrack(it)
        }

    /**
     * Quality listeners are attached per added track; stopMonitoring removes them from whatever
     * tracks the lists hold at that time.
     */
    private fun onAddVideoTrack(event: AddTrackEvent) {
        val track = event.track as MediaTrack<*>
        track.addEventListener(VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT, onActiveQualityChangedListener)
    }

    private fun onAddAudioTrack(event: com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent) {
        val track = event.track as MediaTrack<*>
        track.addEventListener(AudioTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT, onAudioActiveQualityChangedListener)
    }

    private val onIntentToFallbackListener =
        EventListener<IntentToFallbackEvent> {
            onIntentToFallback(player, it)
        }

    private val onLoadChannelListener = EventListener<DistributionLoadStartEvent> {
        onLoadChannel(player, it)
    }

    private val onChannelOfflineListener =
        EventListener<DistributionOfflineEvent> {
            onChannelOffline(player, it)
        }

    /**
     * The error text prefers the fallback reason's message and uses the player's current error
     * when the event has none.
     */
    private fun onIntentToFallback(player: ContentPlayer, event: IntentToFallbackEvent) {
        pushStateBuilder(
            CmcdStateTracker(
                CmcdPlayerState.STARTING,
                "fallback",
                event.reason?.message ?: player.error,
                player
            )
        )
    }

    private fun onLoadChannel(player: ContentPlayer, event: DistributionLoadStartEvent) {
        pushStateBuilder(CmcdStateTracker(CmcdPlayerState.STARTING, "loadchannel", null, player))
    }

    /**
     * An offline channel is recorded as ENDED, with no reason or error.
     */
    private fun onChannelOffline(player: ContentPlayer, event: DistributionOfflineEvent) {
        pushStateBuilder(CmcdStateTracker(CmcdPlayerState.ENDED, null, null, player))
    }

    private val onActiveQualityChangedListener = EventListener<ActiveQualityChangedEvent> {
        onActiveQualityChanged(player, it)
    }

    private val onAudioActiveQualityChangedListener =
        EventListener<com.valsafen.android.api.event.track.mediatrack.audio.ActiveQualityChangedEvent> {
            // Audio changes pass no event; the handler reads the tracks from the player either
            // way.
            onActiveQualityChanged(player)
        }

    /**
     * Compares against the first video track and the first enabled audio track; if either list has
     * none, nothing is recorded.
     */
    private fun onActiveQualityChanged(
        player: ContentPlayer,
        event: ActiveQualityChangedEvent? = null
    ) {
        val videoTrack = player.videoTracks.firstOrNull()
        val audioTrack = player.audioTracks.firstOrNull { it.isEnabled }

        if (videoTrack == null || audioTrack == null) {
            return
        }

        // For example, the open record is PLAYING with video quality v1 and audio a1, and video
        // switches to v2. The ids differ, so PLAYING is pushed again and the old record is closed
        // into states.
        if (stateBuilder?.cmcdStateType == CmcdPlayerState.PLAYING &&
            stateBuilder?.videoTrackId == videoTrack?.activeQuality?.id &&
            stateBuilder?.audioTrackId == audioTrack?.activeQuality?.id
        ) {
            // don't need to add a new state if video and audio track are the same
            return
        }

        pushStateBuilder(
            CmcdStateTracker(
                CmcdPlayerState.PLAYING,
                reason = null,
                error = null,
                player = player
            )
        )
    }

    private fun cancelScope(error: Throwable?) {
        scope.cancel()
    }

    /**
     * Gathers the request-header metrics from the player at call time. Buffer, target, latency and
     * throughput values are scaled and passed through hectoRound. Latency and throughput that are
     * not positive become null, and startup is true or null, never false. For example, a
     * targetOffset of 1.5 gives 1500.0 before rounding.
     */
    internal fun collectPlayerMetrics(): Map<String, Any?> {
        val startup = isStartupFlagNeeded || !didFirstPlaying
        val bufferLength = calculateRemainingBuffer(player).hectoRound()
        val currentLatencyConfiguration: LatencyConfiguration? =
            player.latencyManager.currentLatencyConfiguration
        val targetBufferLength = currentLatencyConfiguration?.let {
            (it.targetOffset * 1000).hectoRound()
        }
        val latency = player.latencyManager.currentLatency?.let {
            (it * 1000.0).hectoRound()
        }?.takeIf { it > 0 }
        val measuredThroughput = (player.metrics.currentBandwidthEstimate / 1000).hectoRound().takeIf{ it > 0 }
        val stateType = stateBuilder?.cmcdStateType?.value
        return mapOf(
            CmcdKey.BUFFER_LENGTH.key to bufferLength,
            CmcdKey.TARGET_BUFFER_LENGTH.key to targetBufferLength,
            CmcdKey.LATENCY.key to latency,
            CmcdKey.MEASURED_THROUGHPUT.key to measuredThroughput,
            CmcdKey.STATE_TYPE.key to stateType?.let { CMCDToken(it) },
            CmcdKey.STARTUP.key to if (startup) true else null,
            CmcdKey.THEO_SEQUENCE_NUMBER.key to requestSequenceNumber
        )
    }

    /**
     * Closing the open record before storing the new one keeps states in event order; with no open
     * record, the new one is just stored.
     */
    internal fun pushStateBuilder(stateBuilder: CmcdStateTracker) {
        this.stateBuilder?.let { states.add(it.build()) }
        this.stateBuilder = stateBuilder
    }

    /**
     * Returns at once when no endpoint is configured. The payload is built on the main dispatcher,
     * serialized, then handed to SendEventsLambda inside coroutineScope, which returns only after
     * any coroutines it launches finish.
     */
    private suspend fun sendCmcdEvent(eventName: String, data: Map<String, Any?>) {
        val eventEndpoints = getEventEndpoints()

        if (eventEndpoints.isEmpty()) {
            return
        }

        val headers = mutableMapOf(
            "Content-Type" to "application/cmcd"
        );

        val eventData = withContext(mainDispatcher) {
            EventDataBuilder(this@CmcdProvider, data)()
        };

        val body = eventData.serializeNonNullHeaderValues()

        coroutineScope {
            SendEventsLambda(this@CmcdProvider, headers, body, eventName).invoke(this);
        }
    }

    /**
     * External id and channel name are cut to 128 characters, so a 200-character name is sent as
     * its first 128. Any source type other than HLS or DASH is reported as HESP, and the stream
     * type is LIVE for every source.
     */
    internal fun buildSessionParams(): Map<String, Any?> {
        val sessionId = session?.externalSessionId?.take(128);
        val channelName = distribution?.name?.take(128);
        val userId = session?.userId;

        var streamingFormat = CmcdStreamingFormat.HESP;
        if (sourceType == SourceType.HLS) {
            streamingFormat = CmcdStreamingFormat.HLS;
        } else if (sourceType == SourceType.DASH) {
            streamingFormat = CmcdStreamingFormat.MPEG_DASH;
        }


        return mapOf(
            CmcdKey.STREAMING_FORMAT.key to CMCDToken(streamingFormat.value),
            CmcdKey.SESSION_ID.key to session?.sessionId,
            CmcdKey.STREAM_TYPE.key to CMCDToken(CmcdStreamType.LIVE.value),
            CmcdKey.VERSION.key to 2,
            CmcdKey.THEO_EXTERNAL_ID.key to sessionId,
            CmcdKey.THEO_CHANNEL_NAME.key to channelName,
            CmcdKey.THEO_VERSION.key to "11.7.0",
            CmcdKey.THEO_PLATFORM.key to "android",
            CmcdKey.THEO_USER_ID.key to userId
        )
    }

    /**
     * Zero or negative sizes become null. Volume is sent as a whole percent rounded up: 0.345
     * gives ceil(34.5) = 35, and 0.0 gives 0.
     */
    internal fun buildPlayerParams(): Map<String, Any?> {
        val playerWidth = player.videoWidth.takeIf { it > 0 };
        val playerHeight = player.videoHeight.takeIf { it > 0 };
        val isMuted = player.isMuted;
        val isVolumeFractional =  ceil(player.volume * 100).toInt();
        return mapOf(
            CmcdKey.THEO_CLIENT_WIDTH.key to playerWidth,
            CmcdKey.THEO_CLIENT_HEIGHT.key to playerHeight,
            CmcdKey.THEO_MUTED.key to isMuted,
            CmcdKey.THEO_VOLUME.key to isVolumeFractional,
            CmcdKey.THEO_KEY_SYSTEM.key to currentKeySystem
        )
    }

    /**
     * The source's requestMode, when non-null, wins over the player's; for example, player true
     * and source false removes the interceptor. The add or remove happens only on a state change,
     * so repeated calls do not add the interceptor twice, and FORCE_DISABLED blocks both.
     */
    internal fun updateInterceptor() {
        val isModeEnabled = cmcdSourceConfiguration?.requestMode ?: cmcdPlayerConfiguration?.requestMode ?: false;
        if (isModeEnabled) {
            if (interceptorState != InterceptorState.ACTIVE && interceptorState != InterceptorState.FORCE_DISABLED) {
                network.addHTTPInterceptor(networkInterceptor);
                interceptorState = InterceptorState.ACTIVE
            }
        } else {
            if (interceptorState != InterceptorState.DISABLED && interceptorState != InterceptorState.FORCE_DISABLED) {
                network.removeHTTPInterceptor(networkInterceptor);
                interceptorState = InterceptorState.DISABLED
            }
        }
    }

    /**
     * The open record is built into states through pushStateBuilder, with a cloneAndReset copy as
     * the new open record, so tracking continues. States are JSON-encoded, and the UTF-8 bytes are
     * base64-encoded without line breaks, then the list is emptied. With no states the result is
     * an empty map, so callers add no header.
     */
    internal fun encodeAndClearStates(): MutableMap<String, String> {
        stateBuilder?.let {
            pushStateBuilder(it.cloneAndReset())
        };

        if (states.isEmpty()) {
            return mutableMapOf();
        }

        val data = GsonProvider.toJson(states).toByteArray(Charsets.UTF_8);
        val encoded =
            Base64.encodeToString(data, Base64.NO_WRAP);
        val headers = mutableMapOf(CmcdHeader.STATES.key to encoded)

        states.clear()
        return headers;
    }

    /**
     * Player, source, then distribution endpoints. distinctBy keeps the first of any URL, so a
     * player endpoint wins over a source or distribution endpoint with the same URL.
     */
    internal fun getEventEndpoints(): List<CMCDEndpointConfiguration> {
        val playerEventEndpoints =
            cmcdPlayerConfiguration?.eventEndpoints ?: listOf()
        val sourceEventEndpoints =
            cmcdSourceConfiguration?.eventEndpoints ?: listOf()
        val distributionEventEndpoints =
            (distribution?.cmcdEventModeEndpoints?.map {
                CMCDEndpointConfiguration(
                    it
                )
            } ?: listOf())
        return (playerEventEndpoints + sourceEventEndpoints + distributionEventEndpoints)
            .distinctBy { it.url }
    }

    /**
     * Manifest and other types get no track, so only the object type is set. The first quality's
     * bandwidth is reported as top and the last as lowest, which assumes qualities run from
     * highest to lowest. For example, 2500000 becomes 2500.0 before hectoRound.
     */
    internal fun createObjectHeader(objectType: CmcdObjectType): String {
        val track = when (objectType) {
            CmcdObjectType.VIDEO_ONLY -> player.videoTracks.firstOrNull()
            CmcdObjectType.AUDIO_ONLY -> player.audioTracks.firstOrNull { it.isEnabled }
            else -> null
        };

        val topBitrate = track?.qualities?.firstOrNull()?.bandwidth?.toDouble()?.div(1000)?.let {
            it.hectoRound()
        }
        val lowestBitrate = track?.qualities?.lastOrNull()?.bandwidth?.toDouble()?.div(1000)?.let {
            it.hectoRound()
        }
        val encodedBitrate =
            track?.activeQuality?.bandwidth?.toDouble()?.div(1000)
                ?.let { it.hectoRound() }

        return (mapOf(
                CmcdKey.ENCODED_BITRATE.key to encodedBitrate,
                CmcdKey.OBJECT_TYPE.key to CMCDToken(objectType.value),
                CmcdKey.TOP_BITRATE.key to topBitrate,
                CmcdKey.LOWEST_BITRATE.key to lowestBitrate
            )).serializeNonNullHeaderValues();
    }

    internal fun createRequestHeader(): String {
        return (collectPlayerMetrics()).serializeNonNullHeaderValues();
    }

    internal fun createStatusHeader(): String {
        return (buildPlayerParams()).serializeNonNullHeaderValues();
    }

    /**
     * Checks run in this order on the path, ignoring case. For example, /x/video/manifest.json is
     * MANIFEST, /x/video/seg.hspi is VIDEO_ONLY, and /x/videos/seg is OTHER because the match
     * needs both slashes.
     */
    internal fun getObjectType(url: URL): CmcdObjectType {
        if (url.path.endsWith("manifest.json", true)) {
            return CmcdObjectType.MANIFEST;
        }

        if (url.path.contains("/video/", true)) {
            return CmcdObjectType.VIDEO_ONLY;
        }

        if (url.path.contains("/audio/", true)) {
            return CmcdObjectType.AUDIO_ONLY;
        }

        return CmcdObjectType.OTHER;
    }

    fun createSessionHeader(): String {
        return (buildSessionParams()).serializeNonNullHeaderValues();
    }

    /**
     * Caller data goes in first, so the event, name and timestamp keys overwrite any same-named
     * caller keys; the timestamp is wall-clock milliseconds.
     */
    suspend fun customEvent(eventName: String, data: Map<String, String> = mapOf()) {
        val payload = mutableMapOf<String, Any?>()
        payload.putAll(data)
        payload[CmcdKey.EVENT.key] = CMCDToken(CmcdEventType.CUSTOM_EVENT.value)
        payload[CmcdKey.CUSTOM_EVENT_NAME.key] = eventName;
        payload[CmcdKey.TIMESTAMP.key] = System.currentTimeMillis();

        sendCmcdEvent(eventName, payload)
    }

    suspend fun event(eventName: String, data: Map<String, String> = mapOf()) {
        customEvent(eventName, data)
    }

    /**
     * Like customEvent, but with the given token as the event key and no custom-name key; the
     * token also serves as the event name passed on for sending.
     */
    suspend fun specEvent(specEventToken: String, data: Map<String, Any?> = mapOf()) {
        val payload = mutableMapOf<String, Any?>()
        payload.putAll(data)
        payload[CmcdKey.EVENT.key] = CMCDToken(specEventToken)
        payload[CmcdKey.TIMESTAMP.key] = System.currentTimeMillis();

        sendCmcdEvent(specEventToken, payload)
    }

    /**
     * Resume marks the view visible and relaunches each loop only if it is not running; pause
     * marks it invisible and cancels both.
     */
    private val lifecycleListener = object : LifeCycleListener {
        override fun onTPVActivityResume() {
            isVisible = true;
            if (metricsLoopTimer == null) {
                metricsLoopTimer = scope.launch(mainDispatcher) {
                    MeasurementTicker(this@CmcdProvider)(this)
                }
            }

            if (timeIntervalLoopTimer == null) {
                timeIntervalLoopTimer = scope.launch(mainDispatcher) {
                    TimeIntervalReporter(this@CmcdProvider)(this)
                }
            }
        }

        override fun onTPVActivityPause() {
            isVisible = false;

            metricsLoopTimer?.cancel();
            metricsLoopTimer = null;
            timeIntervalLoopTimer?.cancel();
            timeIntervalLoopTimer = null;
        }
    }

    /**
     * The lifecycle listener and the source-change listener are registered whatever the
     * configuration. Monitoring starts here only with a player configuration, whose session is
     * also passed into later source sessions.
     */
    init {
        lifecycleManager.addListener(lifecycleListener)
        // The streaming format follows the source the player plays, which is set after the CMCD source configuration.
        player.addEventListener(PlayerEventTypes.SOURCECHANGE) { event ->
            event.source?.sources?.firstOrNull()?.let { setSourceType(it.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(it.src)) }
        }
        if (cmcdPlayerConfiguration != null) {
            playerSession = CmcdSession(cmcdPlayerConfiguration)
            session = playerSession
            startMonitoring()
        }
    }

    /**
     * isMonitoring makes repeated calls harmless. The interceptor is synced with the current
     * configuration, and each loop is launched only if an earlier resume has not already started
     * it.
     */
    private fun startMonitoring() {
        if (isMonitoring) {
            return;
        }

        isMonitoring = true;

        player.addEventListener(PlayerEventTypes.PLAYING, onPlayingListener)
        player.addEventListener(PlayerEventTypes.WAITING, onWaitingListener)
        player.addEventListener(PlayerEventTypes.PAUSE, onPauseListener)
        player.addEventListener(PlayerEventTypes.SEEKING, onSeekingListener)
        player.addEventListener(PlayerEventTypes.CANPLAYTHROUGH, onCanPlayThroughListener)
        player.addEventListener(
            PlayerEventTypes.CONTENTPROTECTIONSUCCESS,
            onContentProtectionSuccessListener
        )
        player.addEventListener(
            PlayerEventTypes.CONTENTPROTECTIONERROR,
            onContentProtectionErrorListener
        )
        player.addEventListener(
            PlayerEventTypes.LICENSEREQUESTGENERATED,
            onLicenseRequestGeneratedListener
        )

        player.addEventListener(PlayerEventTypes.ERROR, onErrorListener)
        player.hespApi.addEventListener(hespEventListener)
        updateInterceptor()
        player.videoTracks.addEventListener(VideoTrackListEventTypes.ADDTRACK, onAddVideoTrackListener)
        player.audioTracks.addEventListener(AudioTrackListEventTypes.ADDTRACK, onAddAudioTrackListener)
        // Live-channel listeners are attached here only if updateTheoLiveEvents ran earlier;
        // otherwise that method attaches them while monitoring.
        theoliveEvents?.let {
            it.addEventListener(
                TheoLiveEventTypes.INTENTTOFALLBACK,
                onIntentToFallbackListener
            )
            it.addEventListener(
                TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
                onLoadChannelListener
            )
            it.addEventListener(
                TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
                onChannelOfflineListener
            )
        }

        if (metricsLoopTimer == null) {
            metricsLoopTimer = scope.launch(mainDispatcher) {
                MeasurementTicker(this@CmcdProvider)(this)
            }
        }
        if (timeIntervalLoopTimer == null) {
            timeIntervalLoopTimer = scope.launch(mainDispatcher) {
                TimeIntervalReporter(this@CmcdProvider)(this)
            }
        }

        cmcdBasicAdsEventsForwarder.start();
    }

    /**
     * Undoes startMonitoring and also removes quality listeners from the current tracks. The
     * interceptor is removed unless force-disabled, in which case FORCE_DISABLED is kept.
     */
    private fun stopMonitoring() {
        if (!isMonitoring) {
            return;
        }

        metricsLoopTimer?.cancel()
        metricsLoopTimer = null
        timeIntervalLoopTimer?.cancel()
        timeIntervalLoopTimer = null

        player.removeEventListener(PlayerEventTypes.PLAYING, onPlayingListener)
        player.removeEventListener(PlayerEventTypes.WAITING, onWaitingListener)
        player.removeEventListener(PlayerEventTypes.PAUSE, onPauseListener)
        player.removeEventListener(PlayerEventTypes.SEEKING, onSeekingListener)
        player.removeEventListener(PlayerEventTypes.CANPLAYTHROUGH, onCanPlayThroughListener)
        player.removeEventListener(
            PlayerEventTypes.CONTENTPROTECTIONSUCCESS,
            onContentProtectionSuccessListener
        )
        player.removeEventListener(
            PlayerEventTypes.CONTENTPROTECTIONERROR,
            onContentProtectionErrorListener
        )
        player.removeEventListener(
            PlayerEventTypes.LICENSEREQUESTGENERATED,
            onLicenseRequestGeneratedListener
        )
        player.removeEventListener(PlayerEventTypes.ERROR, onErrorListener)

        player.hespApi.removeEventListener(hespEventListener)

        if (interceptorState != InterceptorState.DISABLED && interceptorState != InterceptorState.FORCE_DISABLED) {
            network.removeHTTPInterceptor(networkInterceptor)
            interceptorState = InterceptorState.DISABLED
        }

        player.videoTracks.removeEventListener(
            VideoTrackListEventTypes.ADDTRACK,
            onAddVideoTrackListener
        )

        player.audioTracks.removeEventListener(
            AudioTrackListEventTypes.ADDTRACK,
            onAddAudioTrackListener
        )

        player.videoTracks.forEach {
            it.removeEventListener(
                VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
                onActiveQualityChangedListener
            )
        }

        player.audioTracks.forEach {
            it.removeEventListener(
                AudioTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
                onAudioActiveQualityChangedListener
            )
        }

        theoliveEvents?.let {
            it.removeEventListener(
                TheoLiveEventTypes.INTENTTOFALLBACK,
                onIntentToFallbackListener
            )
            it.removeEventListener(
                TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
                onLoadChannelListener
            )
            it.removeEventListener(
                TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
                onChannelOfflineListener
            )
        }

        cmcdBasicAdsEventsForwarder.stop();

        isMonitoring = false;
    }

    /**
     * State work runs on the main dispatcher: the open record is built, QUIT is appended, and the
     * open record is set to null. With no bye URL it returns there and the states stay listed;
     * otherwise the session header and drained states go out in one GET.
     */
    internal suspend fun updateToQuitStateAndFlush() {
        val headers = withContext(mainDispatcher) {
            stateBuilder?.let {
                states.add(it.build())
            }
            val quitState = CmcdStateTracker(
                CmcdPlayerState.QUIT,
                reason = null,
                error = null,
                player = player
            )

            states.add(quitState.build());
            stateBuilder = null;

            if (byeUrl.isNullOrEmpty()) {
                return@withContext null;
            }

            val headers: MutableMap<String, String> = mutableMapOf(
                CmcdHeader.SESSION.key to createSessionHeader(),
            )

            headers.putAll(encodeAndClearStates());
            headers
        } ?: return;

        val request = network.createInterceptableRequest("GET", URL(byeUrl), headers)
        // A failed open is only logged, and only when the log tag is enabled. The states were
        // already cleared, so they are not resent.
        try {
            request.open()
        } catch (e: Exception) {
            if (Logger2.isTagEnabled("THEO_Live")) {
                val message = "Error sending CMCD states for bye ${e.message}"
                Log.e("THEO_Live", message)
                Logger2.dispatchLog(Log.ERROR, "THEO_Live", message)
            }
        }

    }

    /**
     * Acts only when force-disabled: it returns to DISABLED so updateInterceptor can add the
     * interceptor again if requestMode asks.
     */
    fun clearForceDisableInterceptorsOverride() {
        if (interceptorState != InterceptorState.FORCE_DISABLED) {
            return;
        }

        interceptorState = InterceptorState.DISABLED;
        updateInterceptor();
    }

    /**
     * Detaches the live-channel listeners and drops the channel. A force-disable is lifted to
     * DISABLED without reinstalling, which waits for the next updateInterceptor.
     */
    fun clearTheoLiveConfiguration() {
        theoliveEvents?.let {
            it.removeEventListener(
                TheoLiveEventTypes.INTENTTOFALLBACK,
                onIntentToFallbackListener
            )
            it.removeEventListener(
                TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
                onLoadChannelListener
            )
            it.removeEventListener(
                TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
                onChannelOfflineListener
            )
        }

        if (interceptorState == InterceptorState.FORCE_DISABLED) {
            interceptorState = InterceptorState.DISABLED;
        }

        theoliveEvents = null;
        distribution = null;
    }

    /**
     * The flush is launched first and the rest runs at once without waiting for it; scope is
     * cancelled when the flush completes, whether it succeeded or threw.
     */
    fun destroy() {
        scope.launch {
            updateToQuitStateAndFlush()
        }.invokeOnCompletion { cause ->
            cancelScope(cause)
        };

        stopMonitoring();

        clearTheoLiveConfiguration();

        lifecycleManager.removeListener(lifecycleListener);
    }

    /**
     * The error event and the quit flush run as separate coroutines, while FATAL_ERROR is pushed
     * synchronously, so the flush finds it open and records it before QUIT. A null message becomes
     * an empty string.
     */
    fun fatalError(error: ValsaFenException) {
        val message = error.message ?: ""

        scope.launch {
            specEvent(
                CmcdEventType.ERROR.value,
                mapOf(
                    CmcdKey.PLAYER_ERROR_CODE.key to listOf(error.code.name),
                    CmcdKey.THEO_ERROR_MESSAGE.key to message
                )
            )
        }

        pushStateBuilder(
            CmcdStateTracker(
                CmcdPlayerState.FATAL_ERROR,
                reason = null,
                error = message,
                player = player
            )
        )

        scope.launch {
            updateToQuitStateAndFlush()
        }
    }

    /**
     * Removes the interceptor if installed, then sets FORCE_DISABLED in every case, so
     * updateInterceptor and stopMonitoring leave it off until cleared.
     */
    fun forceDisableInterceptors() {
        if (interceptorState != InterceptorState.DISABLED && interceptorState != InterceptorState.FORCE_DISABLED) {
            network.removeHTTPInterceptor(networkInterceptor)
            interceptorState = InterceptorState.DISABLED
        }

        interceptorState = InterceptorState.FORCE_DISABLED;
    }


    fun getSourceType(): SourceType {
        return sourceType;
    }

    fun setSourceType(sourceType: SourceType) {
        this.sourceType = sourceType;
    }


    /**
     * Each call resets the key system and builds a new session, from a default configuration when
     * null, with playerSession passed in. Monitoring stops only when neither configuration exists.
     */
    fun updateCmcdSourceConfiguration(cmcdSourceConfiguration: CMCDSourceConfiguration? = null) {
        this.cmcdSourceConfiguration = cmcdSourceConfiguration;
        currentKeySystem = null;
        session = CmcdSession(cmcdSourceConfiguration ?: CMCDSourceConfiguration(), playerSession);

        if (cmcdSourceConfiguration == null && cmcdPlayerConfiguration == null) {
            stopMonitoring();
        } else {
            startMonitoring();
        }

        updateInterceptor();
    }


    /**
     * byeUrl is rebuilt on every call, so a distribution without a URL clears it.
     */
    internal fun updateTheoLiveChannel(distribution: ChannelDistribution) {
        this.distribution = distribution;

        var byeUrl: String? = null;

        // For example, path /a/b/c.json with query k=1 becomes /a/b/bye?k=1, resolved against the
        // distribution URL so scheme and host carry over.
        if (!distribution.url.isNullOrEmpty()) {
            val url = URL(this.distribution?.url.toString())
            val segments = url.path.split("/")
            if (segments.isNotEmpty()) {
                // the bye endpoint replaces the last path segment of the distribution url
                byeUrl = URL(url, url.path.substringBeforeLast('/') + "/bye" + (url.query?.let { "?$it" } ?: "")).toString()
            }
        }

        this.byeUrl = byeUrl;
    }

    /**
     * Passing the same dispatcher does nothing. Otherwise the listeners move from the old
     * dispatcher to the new one, attached now only while monitoring; if not monitoring,
     * startMonitoring attaches them later.
     */
    fun updateTheoLiveEvents(theoliveEvents: EventDispatcher<TheoLiveEvent<*>>) {
        if (this@CmcdProvider.theoliveEvents !== theoliveEvents) {
            this@CmcdProvider.theoliveEvents?.let {
                it.removeEventListener(
                    TheoLiveEventTypes.INTENTTOFALLBACK,
                    onIntentToFallbackListener
                )
                it.removeEventListener(
                    TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
                    onLoadChannelListener
                )
                it.removeEventListener(
                    TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
                    onChannelOfflineListener
                )
            }
            this@CmcdProvider.theoliveEvents = theoliveEvents
            if (isMonitoring && theoliveEvents != null) {
                theoliveEvents.addEventListener(
                    TheoLiveEventTypes.INTENTTOFALLBACK,
                    onIntentToFallbackListener
                )
                theoliveEvents.addEventListener(
                    TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
                    onLoadChannelListener
                )
                theoliveEvents.addEventListener(
                    TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
                    onChannelOfflineListener
                )
            }
        }
    }

    /**
     * Tracks whether networkInterceptor is installed; FORCE_DISABLED is off and also blocks
     * updateInterceptor from installing it.
     */
    enum class InterceptorState {
        ACTIVE,
        DISABLED,
        FORCE_DISABLED,
    }
}
