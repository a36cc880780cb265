/*
 * Turns Google IMA events from a dynamic-ad-insertion stream into the player's ad-break and ad
 * model and re-emits them through the AdEventDispatcher. The constructor registers one listener
 * per event type. Progress events build or reuse an ImaAdBreakWrapper with its GoogleImaAdWrapper
 * slots and set the current ad and break. Cue-point changes add pending breaks from the
 * integration's cue points, and break-end, progress and error handlers update or forward that
 * state. The current ad, the inherited current break, breakStarted and pendingAds are shared by
 * all handlers, and prepare detaches every listener.
 */
package com.valsafen.android.internal.ads.wrapper

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.ads.CompanionAd
import com.valsafen.android.api.ads.dai.GoogleDaiIntegration
import com.valsafen.android.api.ads.ima.GoogleImaAdErrorEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import com.valsafen.android.api.ads.wrapper.AdEventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.player.Player
import pribenex.ads.AdLoadState
import pribenex.ads.GoogleImaAdWrapper
import pribenex.ads.ImaAdBreakWrapper

internal class DaiImaAdsWrapper(
    private val player: Player,
    private val daiIntegration: GoogleDaiIntegration,
    private val eventDispatcher: AdEventDispatcher
) : AbstractAdWrapper() {

    companion object {
        /**
         * The five playback milestones, each routed to onAdEvent; dispatchEvents also uses
         * membership in this array to decide whether to emit synthetic break-start and ad-start
         * events first.
         */
        private val progressEvents = arrayOf(
            GoogleImaAdEventType.STARTED,
            GoogleImaAdEventType.FIRST_QUARTILE,
            GoogleImaAdEventType.MIDPOINT,
            GoogleImaAdEventType.THIRD_QUARTILE,
            GoogleImaAdEventType.COMPLETED
        )

        /**
         * Types routed to onAdError, which forwards only SKIPPED, AD_ERROR, AD_BUFFERING and
         * AD_BREAK_FETCH_ERROR; the others reach no dispatcher call.
         */
        private val interactionEvents = arrayOf(
            GoogleImaAdEventType.SKIPPED,
            GoogleImaAdEventType.AD_ERROR,
            GoogleImaAdEventType.AD_BUFFERING,
            GoogleImaAdEventType.AD_BREAK_FETCH_ERROR,
            GoogleImaAdEventType.CLICKED,
            GoogleImaAdEventType.TAPPED,
            GoogleImaAdEventType.ICON_TAPPED,
            GoogleImaAdEventType.ICON_FALLBACK_IMAGE_CLOSED
        )
    }

    private val ads: Ads = player.ads

    /**
     * One entry per event type, kept so prepare can remove exactly the listeners that init
     * registered.
     */
    private val listeners: MutableMap<GoogleImaAdEventType, EventListener<GoogleImaAdEvent>> = HashMap()

    /**
     * Ad made current by the last mapped progress event; cleared when a break ends or on reset,
     * and the only element getAds can return.
     */
    private var currentAd: GoogleImaAdWrapper? = null

    init {
        for (type in progressEvents) {
            addListener(
                type,
                EventListener { event -> onAdEvent(event) })
        }
        for (type in interactionEvents) {
            addListener(
                type,
                EventListener { event -> onAdError(event) })
        }

        // These three types each get a dedicated handler rather than the shared progress or
        // interaction routing.
        addListener(GoogleImaAdEventType.AD_BREAK_ENDED) { event: GoogleImaAdEvent ->
            onAdBreakEnded(
                event
            )
        }
        addListener(GoogleImaAdEventType.AD_PROGRESS) { event: GoogleImaAdEvent ->
            onAdProgress(
                event
            )
        }
        addListener(GoogleImaAdEventType.CUEPOINTS_CHANGED) { event: GoogleImaAdEvent? ->
            onCuePointsChanged(
                event
            )
        }
    }

    /**
     * Clears the started flag and current ad even with no current break, but dispatches the end
     * event and drops the break only when one exists; the remaining duration is zeroed first so
     * listeners see a finished break.
     */
    private fun onAdBreakEnded(event: GoogleImaAdEvent) {
        breakStarted = false
        currentAd = null
        val adBreak = currentAdBreak as ImaAdBreakWrapper?
        if (adBreak != null) {
            adBreak.maxRemainingDuration = 0.0
            dispatchEvents(event.type as GoogleImaAdEventType, false, false, event.adData)
            currentAdBreak = null
        }
    }

    private fun onAdProgress(event: GoogleImaAdEvent) {
        // A break is flagged played only once the player clock is past zero, so progress reported
        // at time 0 leaves it listed by getAdBreaks.
        if (player.currentTime > 0) {
            val adBreak = currentAdBreak as ImaAdBreakWrapper?
            if (adBreak != null) {
                adBreak.played = true
            }
        }
    }

    /**
     * Calls reset first so closing events still see the current ad and break, then unregisters
     * every listener; afterwards no ad events reach this wrapper.
     */
    override fun prepare() {
        reset()
        for ((type, listener) in listeners) {
            ads.removeEventListener(type, listener)
        }
        listeners.clear()
    }

    override fun getAds(): List<Ad> {
        val ad = currentAd
        return if (ad != null) {
            listOf(ad)
        } else {
            emptyList()
        }
    }

    /**
     * Builds a fresh list of pending breaks not yet flagged played, in the order they were added.
     */
    override fun getAdBreaks(): List<AdBreak> {
        val result: MutableList<ImaAdBreakWrapper> = ArrayList()
        for (adBreak in pendingAds) {
            if (!adBreak.played) {
                result.add(adBreak)
            }
        }
        return result
    }


    /**
     * Sends COMPLETED for an unfinished ad and AD_BREAK_ENDED for an open break so listeners
     * always get a closing event, then lets the base class clear its own state.
     */
    override fun reset() {
        val ad = currentAd
        if (ad != null) {
            eventDispatcher.dispatchAdEvent(
                GoogleImaAdEventType.COMPLETED, ad, null, null
            )
            currentAd = null
        }

        val adBreak = currentAdBreak
        if (adBreak != null) {
            eventDispatcher.dispatchAdBreakEvent(
                GoogleImaAdEventType.AD_BREAK_ENDED,
                adBreak, null, null
            )
            currentAdBreak = null
        }

        super.reset()
    }

    /**
     * Adds a pending break for each cue point whose whole-second start is not yet known; start
     * 12500 ms and end 42500 ms give offset 12, max duration 30.0 and no pod info. Two cue points
     * starting within the same second yield one break.
     */
    private fun onCuePointsChanged(event: GoogleImaAdEvent?) {
        for (cuePoint in daiIntegration.cuePoints) {
            val timeOffset = (0.001 * cuePoint.startTimeMs).toInt()
            val pending = pendingAds.find { pending -> pending.timeOffset == timeOffset }
            if (pending == null) {
                val currentTime = 0.001 * cuePoint.startTimeMs
                val maxDuration = 0.001 * cuePoint.endTimeMs - currentTime
                val adBreak = ImaAdBreakWrapper(
                    maxDuration.toInt(),
                    maxDuration,
                    currentTime.toInt(),
                    null
                )
                pendingAds.add(adBreak)
            }
        }
    }

    /**
     * Only STARTED changes the flag among the progress types routed here.
     */
    private fun onAdEvent(event: GoogleImaAdEvent) {
        when (event.type) {
            GoogleImaAdEventType.STARTED ->
                breakStarted = true
            GoogleImaAdEventType.AD_BREAK_ENDED ->
                breakStarted = false
            else -> {}
        }

        // Events without an ad or IMA ad stop here, after the flag update.
        val ad = event.ad ?: return
        val imaAd = ad.imaAd ?: return
        val timeOffset = imaAd.adPodInfo.timeOffset
        // Lookup order: the current break, then an unplayed pending break at the same whole-second
        // offset, then a new break at the player's current time built from the pod info.
        var adBreak = currentAdBreak as ImaAdBreakWrapper?
        if (adBreak == null) {
            adBreak =
                pendingAds.find { pending: ImaAdBreakWrapper -> pending.timeOffset == timeOffset.toInt() && !pending.played }
        }
        if (adBreak == null) {
            adBreak = ImaAdBreakWrapper(
                imaAd.adPodInfo.maxDuration.toInt(),
                imaAd.adPodInfo.maxDuration,
                player.currentTime.toInt(),
                imaAd.adPodInfo
            )
            pendingAds.add(adBreak)
        } else if (adBreak.imaAdPodInfo == null) {
            adBreak.imaAdPodInfo = imaAd.adPodInfo
        }

        // create the ads if not done already
        val count = imaAd.adPodInfo.totalAds
        var adCreated = false
        // Slots for the whole pod are built once, on the break's first mapped event; totalAds 3
        // gives three wrappers, and adCreated then triggers the break-start event.
        if (adBreak.ads.isEmpty()) {
            adCreated = true
            for (j in 0..<count) {
                val adWrapper = GoogleImaAdWrapper(adBreak)
                adBreak.ads.add(adWrapper)
            }
        }

        // init the ad
        var adReady = false
        // adPosition is one-based, so position 2 maps to index 1; a position outside 1..totalAds
        // throws here.
        val ad2 = adBreak.ads[imaAd.adPodInfo.adPosition - 1] as GoogleImaAdWrapper
        // Each slot is filled once; later events for the same ad skip this, so adReady stays false
        // and no second ad start is sent.
        if (ad2.loadState != AdLoadState.READY) {
            ad2.delegate = ad
            val companions: List<CompanionAd> = ArrayList()
            val adId = imaAd.adId
            val width = imaAd.vastMediaWidth
            val height = imaAd.vastMediaHeight
            val dur = imaAd.duration
            ad2.adId = adId
            ad2.companions = companions
            ad2.skipOffset = -1
            ad2.loadState = AdLoadState.READY
            adReady = true
        }

        // Set before dispatching so the emitted events carry this ad and break.
        currentAd = ad2
        currentAdBreak = adBreak

        dispatchEvents(event.type as GoogleImaAdEventType, adCreated, adReady, event.adData)
    }

    /**
     * Forwards the four listed types with the current ad or break plus, for error events, the
     * attached error.
     */
    private fun onAdError(event: GoogleImaAdEvent) {
        val adError = if (event is GoogleImaAdErrorEvent) event.adError else null
        when (event.type) {
            GoogleImaAdEventType.AD_BREAK_FETCH_ERROR -> {
                eventDispatcher.dispatchAdBreakEvent(event.type, currentAdBreak, event.adData, adError)
            }

            GoogleImaAdEventType.SKIPPED -> {
                eventDispatcher.dispatchAdEvent(event.type, currentAd, event.adData, adError)
            }

            GoogleImaAdEventType.AD_ERROR -> {
                eventDispatcher.dispatchAdEvent(event.type, currentAd, event.adData, adError)
            }

            GoogleImaAdEventType.AD_BUFFERING -> {
                eventDispatcher.dispatchAdEvent(event.type, currentAd, event.adData, adError)
            }
            else -> {}
        }
    }

    /**
     * Records the listener before registering it so prepare can find and remove it.
     */
    private fun addListener(type: GoogleImaAdEventType, listener: EventListener<GoogleImaAdEvent>) {
        listeners[type] = listener
        ads.addEventListener(type, listener)
    }

    /**
     * For progress types, first emits a break start when the break's ads were just created and an
     * ad start when the ad just became ready, then forwards the original type selected by its enum
     * position.
     */
    private fun dispatchEvents(
        type: GoogleImaAdEventType,
        adBreakCreated: Boolean,
        adCreated: Boolean,
        extra: Map<String, String>?
    ) {
        if (type in progressEvents) {
            if (adBreakCreated) {
                eventDispatcher.dispatchAdBreakEvent(
                    GoogleImaAdEventType.AD_BREAK_STARTED,
                    currentAdBreak, extra, null
                )
            }
            if (adCreated) {
                eventDispatcher.dispatchAdEvent(
                    GoogleImaAdEventType.STARTED,
                    currentAd, extra, null
                )
            }
        }

        // the event types that are forwarded, by ordinal
        when (type.ordinal) {
            // Matching is on declaration positions in GoogleImaAdEventType, so inserting or
            // reordering constants there changes which types are re-sent as ad events.
            3, 7, 10, 19 ->
                eventDispatcher.dispatchAdEvent(
                    type,
                    currentAd, extra, null
                )

            // The single position re-sent as a break event, carrying the current break.
            24 ->
                eventDispatcher.dispatchAdBreakEvent(
                    type,
                    currentAdBreak, extra, null
                )

            else -> {}
        }
    }
}
