/*
 * Relays every ad event from the player's Ads object to the AdEventDispatcher without keeping any
 * ad model of its own. The constructor subscribes to both the general and the IMA event lists, and
 * each event is passed on as an ad event, a break event or both, with empty extra data and no
 * error. Current ads, current break and playing state are read live from Ads, and prepare resets
 * and then unregisters all subscriptions.
 */
package com.valsafen.android.internal.ads.wrapper

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.ads.wrapper.AdEventDispatcher
import com.valsafen.android.api.ads.wrapper.AdsApiWrapper
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.ads.AdBreakEvent
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.event.ads.SingleAdEvent
import com.valsafen.android.api.player.Player

internal class GenericAdsWrapper(player: Player,
                                 private val eventDispatcher: AdEventDispatcher) : AbstractAdWrapper() {

    private val ads: Ads = player.ads

    /**
     * Keys and listeners are stored with wildcard types, so registering and removing need
     * unchecked casts back to AdEvent types.
     */
    private val listeners = HashMap<EventType<*>, EventListener<*>>()

    init {
        // Both list entries and delivered events are asserted non-null with !!, so a null throws
        // NullPointerException.
        for (type in AdsApiWrapper.ALL_AD_EVENTS) {
            addListener(
                type!!,
                EventListener { event: AdEvent<*>? -> onAdEvent(event!!) }
                    as EventListener<*>)
        }
        for (type in AdsApiWrapper.ALL_IMA_AD_EVENTS) {
            addListener(type, EventListener { event: AdEvent<*>? ->
                onImaAdEvent(
                    event!!
                )
            } as EventListener<*>)
        }
    }

    private fun onAdEvent(event: AdEvent<*>) {
        dispatchAdEvent(event)
    }

    private fun onImaAdEvent(event: AdEvent<*>) {
        dispatchAdEvent(event)
    }

    override fun getCurrentAdBreak(): AdBreak? {
        return ads.currentAdBreak
    }

    override fun getAds(): List<Ad> {
        return ads.currentAds
    }

    /**
     * No break schedule is tracked here, so this list is always empty.
     */
    override fun getAdBreaks(): List<AdBreak> {
        return emptyList()
    }

    override fun prepare() {
        reset()
        for ((key, value) in listeners) {
            ads.removeEventListener(key as EventType<AdEvent<*>>, value as EventListener<AdEvent<*>>)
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


    override fun isPlaying(): Boolean {
        return ads.isPlaying
    }

    private fun addListener(type: EventType<*>, listener: EventListener<*>) {
        listeners[type] = listener
        ads.addEventListener(type as EventType<AdEvent<*>>, listener as EventListener<AdEvent<*>>)
    }


    /**
     * The two checks are independent, so an event that is both a SingleAdEvent and an AdBreakEvent
     * is dispatched twice.
     */
    private fun dispatchAdEvent(event: AdEvent<*>) {
        if (event is SingleAdEvent) {
            eventDispatcher.dispatchAdEvent(event.type as EventType<AdEvent<*>>, event.ad, emptyMap(), null)
        }
        if (event is AdBreakEvent) {
            eventDispatcher.dispatchAdBreakEvent(
                event.type as EventType<AdEvent<*>>, event.adBreak,
                emptyMap(), null
            )
        }
    }
}
