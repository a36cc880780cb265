/*
 * Fans ad events out to registered listeners and answers ad-state queries, choosing per source
 * between an IMA, DAI or generic wrapper. initialize() must come first: it clears the earlier
 * state and stores the player and the optional integrations. setSource() and schedule() pick the
 * wrapper held in stateHolder, calling prepare() on the one being replaced. The state queries read
 * from that wrapper when present and otherwise fall back to player.ads. Listeners are kept per
 * event type, and each wrapper gets this object as its dispatcher.
 */
package com.valsafen.android.api.ads.wrapper

import com.google.ads.interactivemedia.v3.api.AdError
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Omid
import com.valsafen.android.api.ads.dai.GoogleDaiIntegration
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import com.valsafen.android.api.ads.ima.GoogleImaIntegration
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.event.ads.AdsEventTypes
import com.valsafen.android.api.player.Player
import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.ssai.SsaiIntegration
import com.valsafen.android.internal.ads.wrapper.AbstractAdWrapper
import com.valsafen.android.internal.ads.wrapper.DaiImaAdsWrapper
import com.valsafen.android.internal.ads.wrapper.GenericAdsWrapper
import com.valsafen.android.internal.ads.wrapper.GoogleImaAdsWrapper
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

public class AdsApiWrapper: AdEventDispatcher {
    /**
     * Each event type maps to its listeners; copy-on-write lists let dispatch iterate a snapshot
     * while listeners are added or removed.
     */
    private val eventListenersMap = HashMap<EventType<*>, CopyOnWriteArrayList<AdEventListener>?>()
    private var player: Player? = null
    private var imaIntegration: GoogleImaIntegration? = null
    private var daiIntegration: GoogleDaiIntegration? = null
    /**
     * Wrapper for the current source or scheduled IMA ad; null until setSource or schedule assigns
     * one, and again after reset.
     */
    private var stateHolder: AbstractAdWrapper? = null

    /**
     * Only the first source entry is checked; a null or empty source list gives false.
     */
    private fun isDAISource(source: SourceDescription?): Boolean {
        return source?.sources?.getOrNull (0)?.ssai?.integration == SsaiIntegration.GOOGLE_DAI
    }

    private fun isIMAAdDescription(description: AdDescription?): Boolean {
        return description?.integration == AdIntegration.GOOGLE_IMA
    }

    /**
     * Only the first ad description decides; null or empty ads give false.
     */
    private fun isIMASource(source: SourceDescription?): Boolean {
        return source?.ads?.run { size > 0 && isIMAAdDescription(get (0)) } ?: false
    }

    /**
     * Registers the listener for all 18 IMA types and 15 generic types; adding the same listener
     * twice stores it twice, so it is then called twice per event.
     */
    public fun addAllEventsListener(eventListener: AdEventListener) {
        for (adEventType in ALL_IMA_AD_EVENTS) {
            addEventListener (adEventType, eventListener)
        }
        for (adEventType in ALL_AD_EVENTS) {
            addEventListener (adEventType, eventListener)
        }
    }

    override fun <T: AdEvent<*>> addEventListener(eventType: EventType<T>, eventListener: AdEventListener) {
        eventListenersMap.getOrPut (eventType) { CopyOnWriteArrayList() }?.add (eventListener)
    }

    /**
     * Listeners and both integrations are kept; only the wrapper and the player are cleared.
     */
    public fun destroy() {
        reset ()
        player = null
    }

    /**
     * Only listeners registered for exactly this type are called, in registration order; an
     * unregistered type calls nothing.
     */
    override fun <T: AdEvent<*>> dispatchAdBreakEvent(type: EventType<T>, adBreak: AdBreak?, adData: Map<String, String>?, adError: AdError?) {
        (eventListenersMap[type]?.iterator()) ?.forEach {
            it?.onAdBreakEvent(type, adBreak, adData, adError)
        }
    }

    override fun <T: AdEvent<*>> dispatchAdEvent(type: EventType<T>, ad: Ad?, adData: Map<String, String>?, adError: AdError?) {
        (eventListenersMap[type]?.iterator()) ?.forEach {
            it?.onAdEvent(type, ad, adData, adError)
        }
    }

    public fun getCurrentAdBreak(): AdBreak? {
        // While a wrapper is set its value is returned even when null; player.ads is read only
        // when no wrapper exists.
        return stateHolder.let { if (it != null) it.currentAdBreak else player?.ads?.currentAdBreak }
    }
    public fun getCurrentAds(): List<Ad?> {
        return stateHolder.let { if (it != null) it.ads ?: emptyList() else player?.ads?.currentAds ?: emptyList() }
    }
    public fun getOmid(): Omid? {
        return player?.ads?.omid
    }

    /**
     * Unlike the other queries there is no player fallback: with no wrapper the result is an empty
     * list.
     */
    public fun getScheduledAdBreaks(): List<AdBreak?>? {
        return stateHolder?.adBreaks ?: emptyList()
    }

    /**
     * destroy() runs first, so the old wrapper is prepared and dropped before the new player and
     * integrations are stored.
     */
    public fun initialize(player: Player, ima: GoogleImaIntegration?, dai: GoogleDaiIntegration?) {
        destroy ()
        this.imaIntegration = ima
        this.daiIntegration = dai
        this.player = player
    }

    /**
     * The wrapper answers when set; otherwise player.ads, and false when there is no player.
     */
    public fun isPlaying(): Boolean {
        return stateHolder?.let { it.isPlaying } ?: player?.ads?.isPlaying ?: false
    }

    public fun removeAllEventsListener(eventListener: AdEventListener) {
        for (adEventType in ALL_IMA_AD_EVENTS) {
            removeEventListener (adEventType, eventListener)
        }
        for (adEventType in ALL_AD_EVENTS) {
            removeEventListener (adEventType, eventListener)
        }
    }

    /**
     * remove drops one occurrence; a list left empty is taken out of the map so later dispatches
     * find no entry.
     */
    override fun <T: AdEvent<*>> removeEventListener(eventType: EventType<T>, eventListener: AdEventListener) {
        eventListenersMap[eventType]?.apply {
            remove (eventListener)
            if (isEmpty ()) {
                eventListenersMap.remove(eventType)
            }
        }
    }

    /**
     * prepare() is called on the outgoing wrapper before the reference is dropped.
     */
    public fun reset() {
        stateHolder?.prepare()
        stateHolder = null
    }

    /**
     * With no player nothing happens. An IMA description with an IMA integration replaces the
     * wrapper with a fresh IMA one; in every case the description is then passed on to
     * player.ads.schedule.
     */
    public fun schedule(adDescription: AdDescription?) {
        player?.apply {
            if (isIMAAdDescription(adDescription)) {
                imaIntegration?.let {
                    stateHolder?.prepare ()
                    stateHolder = GoogleImaAdsWrapper (this, it, this@AdsApiWrapper)
                }
            }
            ads.schedule(adDescription)
        }
    }

    /**
     * prepare() runs on the current wrapper first, even when no player is set. DAI is checked
     * before IMA, so a DAI source that also lists IMA ads gets the DAI wrapper. When the matching
     * integration is null, the let block is skipped and stateHolder keeps the wrapper it had.
     */
    public fun setSource(source: SourceDescription?) {
        stateHolder?.prepare()
        player?.apply {
            if (isDAISource(source)) {
                daiIntegration?.let {
                    stateHolder = DaiImaAdsWrapper (this, it, this@AdsApiWrapper)
                    return
                }
            } else if (isIMASource(source)) {
                imaIntegration?.let {
                    stateHolder = GoogleImaAdsWrapper (this, it, this@AdsApiWrapper)
                    return
                }
            } else {
                stateHolder = GenericAdsWrapper (this, this@AdsApiWrapper)
            }
        }
    }

    public fun skip() {
        player?.ads?.skip()
    }

    public companion object {
        /**
         * These two arrays are exactly the types that addAllEventsListener and
         * removeAllEventsListener walk; a type absent here gets no listener from those calls.
         */
        public val ALL_AD_EVENTS: Array<EventType<out AdEvent<*>>> = arrayOf(
            AdsEventTypes.AD_LOADED,
            AdsEventTypes.ADD_AD,
            AdsEventTypes.AD_BEGIN,
            AdsEventTypes.AD_FIRST_QUARTILE,
            AdsEventTypes.AD_MIDPOINT,
            AdsEventTypes.AD_THIRD_QUARTILE,
            AdsEventTypes.AD_IMPRESSION,
            AdsEventTypes.AD_END,
            AdsEventTypes.ADD_AD_BREAK,
            AdsEventTypes.REMOVE_AD_BREAK,
            AdsEventTypes.AD_BREAK_CHANGE,
            AdsEventTypes.AD_BREAK_BEGIN,
            AdsEventTypes.AD_BREAK_END,
            AdsEventTypes.AD_SKIP,
            AdsEventTypes.AD_ERROR
        )
        public val ALL_IMA_AD_EVENTS: Array<GoogleImaAdEventType> = arrayOf(
            GoogleImaAdEventType.LOADED,
            GoogleImaAdEventType.AD_BREAK_STARTED,
            GoogleImaAdEventType.STARTED,
            GoogleImaAdEventType.FIRST_QUARTILE,
            GoogleImaAdEventType.MIDPOINT,
            GoogleImaAdEventType.THIRD_QUARTILE,
            GoogleImaAdEventType.COMPLETED,
            GoogleImaAdEventType.AD_BREAK_ENDED,
            GoogleImaAdEventType.SKIPPED,
            GoogleImaAdEventType.AD_ERROR,
            GoogleImaAdEventType.AD_BUFFERING,
            GoogleImaAdEventType.AD_BREAK_FETCH_ERROR,
            GoogleImaAdEventType.CONTENT_PAUSE_REQUESTED,
            GoogleImaAdEventType.CONTENT_RESUME_REQUESTED,
            GoogleImaAdEventType.CLICKED,
            GoogleImaAdEventType.TAPPED,
            GoogleImaAdEventType.ICON_TAPPED,
            GoogleImaAdEventType.ICON_FALLBACK_IMAGE_CLOSED
        )

    }
}
