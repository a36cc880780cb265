/*
 * Forwards every IMA ad event from the player's Ads object to the AdEventDispatcher as an ad
 * event, carrying the event's ad data and, for error events, its error. Current ads, break and
 * playing state are read straight from Ads and narrowed to IMA types, and no break schedule is
 * kept. Listeners are stored by type so prepare can reset and then detach them.
 */
package com.valsafen.android.internal.ads.wrapper

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.ads.ima.GoogleImaAd
import com.valsafen.android.api.ads.ima.GoogleImaAdBreak
import com.valsafen.android.api.ads.ima.GoogleImaAdErrorEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import com.valsafen.android.api.ads.ima.GoogleImaIntegration
import com.valsafen.android.api.ads.wrapper.AdEventDispatcher
import com.valsafen.android.api.ads.wrapper.AdsApiWrapper
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.player.Player

internal class GoogleImaAdsWrapper(
    player: Player,
    imaIntegration: GoogleImaIntegration,
    private val eventDispatcher: AdEventDispatcher
) : AbstractAdWrapper() {

    private val ads: Ads = player.ads
    private val listeners: MutableMap<GoogleImaAdEventType, EventListener<GoogleImaAdEvent>> =
        HashMap()

    init {
        for (type in AdsApiWrapper.ALL_IMA_AD_EVENTS) {
            addListener(type, EventListener { event -> onImaAdEvent(event) })
        }
    }

    private fun onImaAdEvent(event: GoogleImaAdEvent) {
        // Events that are not GoogleImaAdErrorEvent pass a null error.
        val adError = if (event is GoogleImaAdErrorEvent) event.adError else null
        eventDispatcher.dispatchAdEvent(
            event.type as GoogleImaAdEventType, event.ad,
            event.adData, adError
        )
    }

    override fun isPlaying(): Boolean {
        return ads.isPlaying
    }

    override fun getCurrentAdBreak(): AdBreak? {
        // A null break passes through; a non-null break of another type throws ClassCastException.
        return ads.currentAdBreak as GoogleImaAdBreak?
    }

    override fun getAds(): List<Ad> {
        // Each current ad is cast to GoogleImaAd, so any other kind of ad throws
        // ClassCastException.
        return ads.currentAds.map { ad -> ad as GoogleImaAd }
    }

    override fun getAdBreaks(): List<AdBreak> {
        return emptyList()
    }

    /**
     * Resets before unregistering, so the wrapper receives no events after this.
     */
    override fun prepare() {
        reset()
        for ((type, listener) in listeners) {
            ads.removeEventListener(type, listener)
        }
        listeners.clear()
    }

    /**
     * No local break state exists, so these base hooks do nothing.
     */
    override fun clearBreakStarted() {
        // noop
    }

    override fun clearCurrentAdBreak() {
        // noop
    }

    private fun addListener(
        type: GoogleImaAdEventType,
        listener: EventListener<GoogleImaAdEvent>
    ) {
        listeners[type] = listener
        ads.addEventListener(type, listener)
    }
}
