/*
 * Connects the IMA SDK to the player. It sends ads requests one at a time, turns IMA cue points
 * and ad events into ad-break and ad events for the ads API, and mirrors ad playback as
 * ready-state, playing, pause, time and duration events on the content player. requestAds builds
 * the ImaAdsLoader on first use and wires the renderer's loaded and error callbacks. A request
 * made while another is in flight is queued and started once the earlier one loads or fails. Ad
 * breaks live in a map keyed by time offset, which the cue-point pass and getOrCreateAdBreak
 * share, so both resolve an offset to the same break. reset clears all of this state, and destroy
 * also detaches from the OMID adapter.
 */
package com.valsafen.android.internal.ads.ima

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdProgressInfo
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdIntegrationKind
import com.valsafen.android.api.event.player.EndedEvent
import com.valsafen.android.api.event.player.PlayEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SeekedEvent
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.internal.ads.AdsManager
import com.valsafen.android.internal.event.ads.AddAdBreakEventImpl
import com.valsafen.android.internal.event.ads.AddAdEventImpl
import com.valsafen.android.internal.event.ads.AdBeginEventImpl
import com.valsafen.android.internal.event.ads.AdBreakBeginEventImpl
import com.valsafen.android.internal.event.ads.AdBreakEndEventImpl
import com.valsafen.android.internal.event.ads.AdClickedEventImpl
import com.valsafen.android.internal.event.ads.AdEndEventImpl
import com.valsafen.android.internal.event.ads.AdFirstQuartileEventImpl
import com.valsafen.android.internal.event.ads.AdLoadedEventImpl
import com.valsafen.android.internal.event.ads.AdMidpointEventImpl
import com.valsafen.android.internal.event.ads.AdSkipEventImpl
import com.valsafen.android.internal.event.ads.AdTappedEventImpl
import com.valsafen.android.internal.event.ads.AdThirdQuartileEventImpl
import com.valsafen.android.internal.event.ads.RemoveAdBreakEventImpl
import com.valsafen.android.internal.event.player.DurationChangeEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.player.PlayingEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.event.player.TimeUpdateEventImpl
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.omid.OmidAdapter
import com.valsafen.android.internal.omid.OmidListener
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.TimeConverter
import com.valsafen.android.internal.util.removeIfValue
import java.util.Date
import java.util.HashMap
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * The same instance is passed to the renderer as both its IMA error listener and its IMA event
 * listener, and is registered on the OMID adapter for friendly-obstruction changes.
 */
internal class ImaAdsController(
    context: Context,
    player: ContentPlayer,
    ads: AdsManager,
    network: NetworkManager,
    contentPlayerRegistry: ContentPlayerFactoryRegistry,
    contentPlayerContainer: FrameLayout,
    adsContainer: FrameLayout,
    imaSdkSettings: ImaSdkSettings
) : AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, OmidListener {

    private val networkClient = network

    private val contentPlayerRegistry = contentPlayerRegistry

    private val adsContainer = adsContainer

    private val adsRenderer = ImaAdController(context, imaSdkSettings, adsContainer, contentPlayerContainer, this, this)

    /**
     * Ad-API events go through this relay, while player-style events such as playing, pause and
     * time updates go to contentPlayer.dispatchEvent instead.
     */
    private val eventRelay = ImaAdEventDispatcher(ads)

    /**
     * Keys are offsets in seconds and are matched exactly as Doubles. A scheduled offset of
     * positive infinity is stored under -1.0.
     */
    private val adBreaksByOffset = HashMap<Double, ImaAdBreak>()

    /**
     * FIFO of requests that arrived while requestInFlight was true; each load or load error starts
     * at most one of them.
     */
    private val pendingRequests = ArrayDeque<PendingAdsRequest>()

    /**
     * The cast throws ClassCastException if ads.omid is any other type. The listener added here is
     * removed only in destroy.
     */
    private val omidImpl = (ads.omid as OmidAdapter).also { it.addListener(this) }

    /**
     * Set by each request that is actually sent. When non-null it replaces IMA's own offsets in
     * both the cue-point pass and getOrCreateAdBreak.
     */
    private var scheduledTimeOffset: Double? = null

    private var adsLoader: ImaAdsLoader? = null

    /**
     * Last ready state forwarded to the content player, so a ReadyStateChange is dispatched only
     * when the loader reports a different value.
     */
    private var readyState: ReadyState = ReadyState.HAVE_NOTHING

    var currentAdBreak: ImaAdBreak? = null
        set(value) {
            // Assigning the same break does nothing. Otherwise AdBreakEnd fires for the old break
            // before AdBreakBegin for the new one, and assigning null fires only the end.
            if (field != value) {
                field?.also {
                    eventRelay.dispatchEvent(AdBreakEndEventImpl(Date(), it))
                }
                field = value
                field?.also {
                    eventRelay.dispatchEvent(AdBreakBeginEventImpl(Date(), it))
                }
            }
        }

    var contentPlayer = player
        set(value) {
            // The flag is copied before it is cleared, so the three listeners move from the old
            // player to the new one only if they were attached.
            val listenersAttached = listenersAttached
            if (listenersAttached) {
                field.removeEventListener(PlayerEventTypes.PLAY, playListener)
                field.removeEventListener(PlayerEventTypes.SEEKED, seekedListener)
                field.removeEventListener(PlayerEventTypes.ENDED, endedListener)
                this.listenersAttached = false
            }
            field = value
            if (listenersAttached) {
                field.addEventListener(PlayerEventTypes.PLAY, playListener)
                field.addEventListener(PlayerEventTypes.SEEKED, seekedListener)
                field.addEventListener(PlayerEventTypes.ENDED, endedListener)
                this.listenersAttached = true
            }
        }

    private val playListener = EventListener<PlayEvent> {
        // A play or seek after the end means content is running again, so endAdBreak may restart
        // it.
        contentEnded = false
    }
    private val seekedListener = EventListener<SeekedEvent> {
        contentEnded = false
    }
    private val endedListener = EventListener<EndedEvent> {
        contentEnded = true
        // The loader is told about the end here; onAdsManagerLoaded repeats this for content that
        // has already ended by the time a manager arrives.
        adsLoader?.onContentEnded()
    }
    /**
     * Gives IMA the content position in milliseconds. For example, 30 s into a 120 s video gives
     * VideoProgressUpdate(30000, 120000) if secondsToMs scales by 1000. A duration of 0 or less
     * reports VIDEO_TIME_NOT_READY.
     */
    private val contentProgressProvider = ContentProgressProvider {
        val duration = TimeConverter.secondsToMs(contentPlayer.duration)
        if (duration <= 0) {
            VideoProgressUpdate.VIDEO_TIME_NOT_READY
        } else {
            val currentTime = TimeConverter.secondsToMs(contentPlayer.currentTime)
            VideoProgressUpdate(currentTime, duration)
        }
    }

    /**
     * A failed manager load frees the request slot, reports the error, switches the renderer to
     * its next manager, and ends any ad break. Only then is the next queued request sent, so it is
     * not blocked by requestInFlight.
     */
    private val adsManagerErrorHandler = { it: AdErrorEvent ->
        if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
            val msg = "AdsManager Loading Error: ${it.error.errorCode} | message: ${it.error.message}"
            Log.e("THEO_GoogleIMA", msg)
            Logger2.dispatchLog(Log.ERROR, "THEO_GoogleIMA", msg)
        }
        requestInFlight = false
        eventRelay.dispatchAdError(it.error, null, null)
        adsRenderer.switchAdsManager()
        endAdBreak()
        val next = pendingRequests.removeFirstOrNull()
        if (next != null) {
            requestAds(
                next.adsRequest,
                next.renderingSettings,
                next.scheduledTimeOffset,
            )
        }
    }

    /**
     * Runs when a requested manager is ready. It frees the request slot, registers one ad break
     * per cue point, sends the next queued request, and replays a content end that happened
     * earlier.
     */
    private fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
            val msg = "AdsManager Loaded"
            Log.i("THEO_GoogleIMA", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_GoogleIMA", msg)
        }
        requestInFlight = false
        val adsManager = adsManagerLoadedEvent.adsManager
            ?: error("AdsManagerLoadedEvent.adsManager expected to be non null")
        val offsets = adsManager.adCuePoints
        // Cue points within 1e-3 of zero keep the scheduled offset. For example, a request
        // scheduled at 15.0 with cue points [0.0] yields one break at 15.0, while cue points [0.0,
        // 30.0] clear it and yield breaks at 0.0 and 30.0.
        if (offsets.any { abs(it) > 1e-3f }) {
            // non-zero cue points are present, the scheduled time offset is not used
            scheduledTimeOffset = null
        }

        for (offset in offsets) {
            val scheduledOffset = scheduledTimeOffset
            val finalOffset = when {
                scheduledOffset == null -> offset.toDouble()
                // While a scheduled offset is still set, every cue point maps to that one key.
                // Each still dispatches an AddAdBreak event, but the map keeps the last break
                // created.
                scheduledOffset == Double.POSITIVE_INFINITY -> -1.0
                else -> scheduledOffset
            }
            ImaAdBreak(finalOffset, AdIntegrationKind.GOOGLE_IMA).also {
                adBreaksByOffset[finalOffset] = it
                eventRelay.dispatchEvent(AddAdBreakEventImpl(Date(), it))
            }
        }
        // The next queued request starts only after this manager's breaks are in the map. Its own
        // scheduled offset then replaces the current one in requestAds.
        val next = pendingRequests.removeFirstOrNull()
        if (next  != null) {
            requestAds(
                next.adsRequest,
                next.renderingSettings,
                next.scheduledTimeOffset,
            )
        }
        // Covers content that finished while the request was still pending.
        if (contentPlayer.isEnded) {
            contentEnded = true
            adsLoader?.onContentEnded()
        }
    }

    /**
     * Exposed as a function value so requestAds can capture it in the loaded callback passed to
     * the renderer.
     */
    val adsManagerLoadedHandler: (AdsManagerLoadedEvent) -> Unit
        get() = ::onAdsManagerLoaded

    /**
     * Cleared both when an ad break starts and when it ends.
     */
    var isPlaybackPaused = false

    private var contentEnded = false

    /**
     * True from a CONTENT_PAUSE_REQUESTED that carries an ad until endAdBreak or reset.
     */
    var isAdBreakActive = false
        private set

    /**
     * Set by pauseAdBreak and pauseAdsIfActive, and cleared only by resumeAfterPause and reset.
     */
    var isAdPlaybackPaused = false
        private set

    val adProgress: AdProgressInfo?
        get() = adsRenderer.progressInfo

    val adsDuration: Double?
        get() = adsLoader?.duration

    val readyStateOrNull: ReadyState?
        get() = adsLoader?.readyState


    val adsMuted: Boolean?
        get() = adsLoader?.isMuted

    val adsVolume: Double?
        get() = adsLoader?.adVolume

    private var listenersAttached = false

    /**
     * Does nothing outside an ad break. Unlike pauseAdsIfActive, it also pauses the loader.
     */
    fun pauseAdBreak() {
        if (isAdBreakActive) {
            adsRenderer.pause()
            isAdPlaybackPaused = true
            adsLoader?.pause()
        }
    }

    /**
     * Does nothing outside an ad break. If isAdPlaybackPaused is still set, the renderer is paused
     * again right after resumePlayback, while the loader stays resumed.
     */
    fun resumeAdBreak() {
        if (isAdBreakActive) {
            adsRenderer.resumePlayback()
            adsLoader?.resume()
            if (isAdPlaybackPaused) {
                adsRenderer.pause()
            }
        }
    }

    /**
     * Called on CONTENT_RESUME_REQUESTED, on a manager load error, and by nothing else shown.
     * Content is shown again only when the renderer has no pending managers, and content that has
     * already ended is not restarted.
     */
    fun endAdBreak() {
        isAdBreakActive = false
        isPlaybackPaused = false
        currentAdBreak?.also {
            // The break leaves the map under its own offset through removeIfValue before listeners
            // hear about the removal.
            adBreaksByOffset.removeIfValue(it.getTimeOffsetSeconds(), it)
            // Clearing the break through its setter fires AdBreakEnd before the RemoveAdBreak
            // event below.
            currentAdBreak = null
            eventRelay.dispatchEvent(RemoveAdBreakEventImpl(Date(), it))
        }
        if (!adsRenderer.hasPendingManagers()) {
            adsRenderer.showContent()
            if (!contentEnded) {
                contentPlayer.play()
            }
        }
    }

    /**
     * Reports the error only. It does not end the ad break, free the request slot, or start a
     * queued request; those steps belong to adsManagerErrorHandler.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
            val msg = "onAdError - errorCode: ${adErrorEvent.error.errorCode} | message: ${adErrorEvent.error.message}"
            Log.e("THEO_GoogleIMA", msg)
            Logger2.dispatchLog(Log.ERROR, "THEO_GoogleIMA", msg)
        }
        eventRelay.dispatchAdError(adErrorEvent.error, null, null)
    }

    override fun onAdEvent(adEvent: AdEvent) {
        // AD_PROGRESS fires repeatedly during playback, so it is kept out of the log.
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            // AD_PROGRESS events are not logged
            if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
                val msg = "onAdEvent - type: ${adEvent.type} | ad: ${adEvent.ad}"
                Log.i("THEO_GoogleIMA", msg)
                Logger2.dispatchLog(Log.INFO, "THEO_GoogleIMA", msg)
            }
        }
        // Every event that carries an ad is resolved to an ImaAd and registered if new. IMA pod
        // positions start at 1, so position 2 goes to slot 1. Events without an ad leave ima null,
        // and the dispatches below pass that null through.
        val ima = adEvent.ad?.let { ad ->
            val imaAdBreak = getOrCreateAdBreak(ad)
            val imaAdPodIndex = ad.adPodInfo.adPosition - 1
            imaAdBreak.getAd(imaAdPodIndex)
                ?: ImaAd(
                    ad,
                    imaAdBreak,
                    AdIntegrationKind.GOOGLE_IMA
                ).also {
                    imaAdBreak.setAd(imaAdPodIndex, it)
                    eventRelay.dispatchEvent(AddAdEventImpl(Date(), it))
                }
        }
        when (adEvent.type) {
            // The lookup repeats the one above, so the ad found here is normally the one already
            // registered.
            AdEvent.AdEventType.LOADED -> {
                val ad = adEvent.ad
                // The ad is loaded and ready to be displayed
                adsRenderer.startAds()
                if (ad != null) {
                    val imaAdBreak = getOrCreateAdBreak(ad)
                    val imaAdPodIndex = ad.adPodInfo.adPosition - 1
                    val loadedAd = imaAdBreak.getAd(imaAdPodIndex)
                        ?: ImaAd(
                            ad,
                            imaAdBreak,
                            AdIntegrationKind.GOOGLE_IMA
                        ).also {
                            imaAdBreak.setAd(imaAdPodIndex, it)
                            eventRelay.dispatchEvent(AddAdEventImpl(Date(), it))
                        }
                    eventRelay.dispatchEvent(AdLoadedEventImpl(Date(), loadedAd))
                }
            }
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                // AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                // pausing the existing content player
                val ad = adEvent.ad
                // Content is paused whether or not an ad is present, but the ad break starts only
                // with one.
                contentPlayer.pause()
                if (ad != null) {
                    adsRenderer.showAds()
                    isAdBreakActive = true
                    isPlaybackPaused = false
                    // Assigning through the setter dispatches AdBreakBegin for this break.
                    currentAdBreak = getOrCreateAdBreak(ad)
                }
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                // AdEvent.AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad has completed
                // or when ads were not detected and restore the content after.
                endAdBreak()
            }
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                // Once a manager has finished all its ads, the renderer moves on to its next
                // manager.
                adsRenderer.switchAdsManager()
            }
            AdEvent.AdEventType.STARTED -> {
                eventRelay.dispatchEvent(AdBeginEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.SKIPPED -> {
                eventRelay.dispatchEvent(AdSkipEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.COMPLETED -> {
                eventRelay.dispatchEvent(AdEndEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.FIRST_QUARTILE -> {
                eventRelay.dispatchEvent(AdFirstQuartileEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.MIDPOINT -> {
                eventRelay.dispatchEvent(AdMidpointEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.THIRD_QUARTILE -> {
                eventRelay.dispatchEvent(AdThirdQuartileEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.CLICKED -> {
                eventRelay.dispatchEvent(AdClickedEventImpl(Date(), ima))
            }
            AdEvent.AdEventType.TAPPED -> {
                eventRelay.dispatchEvent(AdTappedEventImpl(Date(), ima))
            }
            // An icon tap hands focus to the ad view, and closing the icon fallback image resumes
            // the ad.
            AdEvent.AdEventType.ICON_TAPPED -> adsRenderer.focus()
            AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> adsRenderer.resume()
            else -> {
            }
        }
        // Every event type, including those not handled above, is forwarded raw with its ad data.
        eventRelay.dispatchImaEvent(adEvent.type, ima, adEvent.adData)
        // translate ad-events to content-player-events.
        when (adEvent.type) {
            // At ad start the player sees any ready-state change first, then playing at the
            // current ad time, then a duration change to the ad's duration. The duration falls
            // back to the current ad time when the event carries no ad.
            AdEvent.AdEventType.STARTED -> {
                readyStateOrNull?.also { state ->
                    if (state != readyState) {
                        readyState = state
                        contentPlayer.dispatchEvent(
                            ReadyStateChangeEventImpl(Date(), adsRenderer.currentAdSeconds, state)
                        )
                    }
                }
                val dur = adsRenderer.currentAdSeconds
                contentPlayer.dispatchEvent(PlayingEventImpl(Date(), dur))
                val adDuration = adEvent.ad?.duration ?: dur
                contentPlayer.dispatchEvent(DurationChangeEventImpl(PlayerEventTypes.DURATIONCHANGE, Date(), adDuration))
            }
            AdEvent.AdEventType.COMPLETED -> {
                // When an ad completes, the duration reported to listeners goes back to the
                // content's duration.
                val dur = contentPlayer.duration
                contentPlayer.dispatchEvent(DurationChangeEventImpl(PlayerEventTypes.DURATIONCHANGE, Date(), dur))
            }
            AdEvent.AdEventType.RESUMED -> {
                val dur = adsRenderer.currentAdSeconds
                contentPlayer.dispatchEvent(PlayingEventImpl(Date(), dur))
            }
            AdEvent.AdEventType.PAUSED -> {
                val dur = adsRenderer.currentAdSeconds
                contentPlayer.dispatchEvent(PauseEventImpl(Date(), dur))
            }
            // Time updates during an ad carry the ad's own position, not the content position.
            AdEvent.AdEventType.AD_PROGRESS -> {
                val dur = adsRenderer.currentAdSeconds
                contentPlayer.dispatchEvent(TimeUpdateEventImpl(Date(), dur, null))
            }
            AdEvent.AdEventType.AD_BUFFERING -> {
                readyStateOrNull?.also { state ->
                    if (state != readyState) {
                        readyState = state
                        contentPlayer.dispatchEvent(
                            ReadyStateChangeEventImpl(Date(), adsRenderer.currentAdSeconds, state)
                        )
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * OMID obstruction changes are passed straight to the renderer.
     */
    override fun onFriendlyObstructionAdded(omidFriendlyObstruction: OmidFriendlyObstruction) {
        adsRenderer.addFriendlyObstruction(omidFriendlyObstruction)
    }

    override fun onFriendlyObstructionsRemoved() {
        adsRenderer.clearFriendlyObstructions()
    }

    /**
     * Pauses only the renderer, not the loader, and does nothing outside an ad break.
     */
    fun pauseAdsIfActive() {
        if (!isAdBreakActive) {
            return
        }
        adsRenderer.pause()
        isAdPlaybackPaused = true
    }

    /**
     * Play is dispatched only when ads were paused. Outside an ad break the renderer is started
     * rather than resumed.
     */
    fun resumeAfterPause() {
        if (isAdPlaybackPaused) {
            contentPlayer.dispatchEvent(
                PlayEventImpl(Date(), adsRenderer.currentAdSeconds)
            )
        }
        if (isAdBreakActive) {
            adsRenderer.resumePlayback()
        } else {
            adsRenderer.startAds()
        }
        isAdPlaybackPaused = false
    }

    /**
     * Removes the listeners from the current player, releases the renderer and loader, and clears
     * the queue and all flags. Clearing currentAdBreak fires AdBreakEnd if a break was active, but
     * no RemoveAdBreak event.
     */
    fun reset() {
        if (listenersAttached) {
            contentPlayer.removeEventListener(PlayerEventTypes.PLAY, playListener)
            contentPlayer.removeEventListener(PlayerEventTypes.SEEKED, seekedListener)
            contentPlayer.removeEventListener(PlayerEventTypes.ENDED, endedListener)
            listenersAttached = false
        }
        adBreaksByOffset.clear()
        adsRenderer.release()
        adsLoader?.destroy()
        adsLoader = null
        currentAdBreak = null
        scheduledTimeOffset = null
        requestInFlight = false
        pendingRequests.clear()
        contentEnded = false
        isAdBreakActive = false
        isPlaybackPaused = false
        isAdPlaybackPaused = false
        readyState = ReadyState.HAVE_NOTHING
        // Content is shown last, after the renderer has been released.
        adsRenderer.showContent()
    }

    fun resumeAdsRendering() {
        adsRenderer.showAds()
    }

    /**
     * Content starting skips the ads in the renderer.
     */
    fun onContentStarted() {
        adsRenderer.skip()
    }

    /**
     * Content stopping discards the renderer's current ad break.
     */
    fun onContentStopped() {
        adsRenderer.discardAdBreak()
    }

    fun focusAds() {
        adsRenderer.focus()
    }

    /**
     * Builds the loader and wires the renderer at most once each, then either queues the request
     * or sends it. When a request is sent, its scheduledTimeOffset becomes the offset used for the
     * breaks it produces.
     */
    fun requestAds(
        adsRequest: AdsRequest,
        adsRenderingSettings: AdsRenderingSettings?,
        scheduledTimeOffset: Double? = null,
    ) {
        if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
            val msg = "Preparing AdsLoader"
            Log.i("THEO_GoogleIMA", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_GoogleIMA", msg)
        }
        // A local copy lets the newly built loader be used as non-null below.
        var adsLoader = adsLoader
        if (adsLoader == null) {
            adsLoader = ImaAdsLoader(
                adsContainer.context,
                contentPlayer,
                networkClient,
                contentPlayerRegistry
            )
            this.adsLoader = adsLoader
            // Volume and mute are copied from the player only when the loader is created. Later
            // changes go through setAdsVolume and setAdsMuted.
            adsLoader.setVolume(contentPlayer.volume)
            adsLoader.setMuted(contentPlayer.isMuted)
        }
        // The renderer's loader is initialised only once. Later calls skip this block, so
        // rendering settings passed after the first call are not applied here.
        if (!adsRenderer.hasAdsLoader()) {
            val errorHandler = adsManagerErrorHandler
            val loadedHandler = adsManagerLoadedHandler
            adsRenderer.initAdsLoader(
                adsLoader,
                {
                    errorHandler(it)
                },
                {
                    loadedHandler(it)
                },
                adsRenderingSettings
            )
            adsLoader.setAdLayout(adsRenderer.adLayout)
            // The guard keeps the three listeners from being added to the player twice.
            if (!listenersAttached) {
                contentPlayer.addEventListener(PlayerEventTypes.PLAY, playListener)
                contentPlayer.addEventListener(PlayerEventTypes.SEEKED, seekedListener)
                contentPlayer.addEventListener(PlayerEventTypes.ENDED, endedListener)
                listenersAttached = true
            }
        }
        // The queued request keeps its own settings and offset until a load or load error sends
        // it.
        if (requestInFlight) {
            pendingRequests.add(PendingAdsRequest(adsRequest, adsRenderingSettings, scheduledTimeOffset))
            return
        }
        this.scheduledTimeOffset = scheduledTimeOffset
        // IMA reads content progress through this provider, which follows whichever contentPlayer
        // is current.
        adsRequest.setContentProgressProvider(contentProgressProvider)
        requestInFlight = true
        if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
            val msg = "Requesting ads ${adsRequest.adsResponse}"
            Log.i("THEO_GoogleIMA", msg)
            Logger2.dispatchLog(Log.INFO, "THEO_GoogleIMA", msg)
        }
        adsRenderer.requestAds(adsRequest)
    }

    fun destroy() {
        reset()
        omidImpl.removeListener(this)
    }

    /**
     * True from sending a request until its manager loads or fails to load, and cleared by reset.
     */
    private var requestInFlight: Boolean = false

    /**
     * Uses the same offset mapping as the cue-point pass, so an ad usually resolves to the break
     * created from its cue point. A missing break is created with this ad in its pod slot, and
     * AddAdBreak is dispatched before AddAd.
     */
    private fun getOrCreateAdBreak(ad: Ad): ImaAdBreak {
        val scheduledOffset = scheduledTimeOffset
        val offset = when {
            scheduledOffset == null -> ad.adPodInfo.timeOffset
            scheduledOffset == Double.POSITIVE_INFINITY -> -1.0
            else -> scheduledOffset
        }
        val imaAdBreak = adBreaksByOffset[offset]
        if (imaAdBreak != null) {
            imaAdBreak.setAdPodInfo(ad.adPodInfo)
            return imaAdBreak
        }
        return ImaAdBreak(offset, AdIntegrationKind.GOOGLE_IMA).apply {
            setAdPodInfo(ad.adPodInfo)
            val imaAd = ImaAd(ad, this, AdIntegrationKind.GOOGLE_IMA)
            setAd(ad.adPodInfo.adPosition - 1, imaAd)
            eventRelay.dispatchEvent(AddAdBreakEventImpl(Date(), this))
            eventRelay.dispatchEvent(AddAdEventImpl(Date(), imaAd))
            adBreaksByOffset[offset] = this
            setAdPodInfo(ad.adPodInfo)
        }
    }

    /**
     * Does nothing until requestAds has created the loader.
     */
    fun setAdsVolume(volume: Double) {
        adsLoader?.setVolume(volume)
    }

    fun setAdsMuted(muted: Boolean) {
        adsLoader?.setMuted(muted)
    }
}
