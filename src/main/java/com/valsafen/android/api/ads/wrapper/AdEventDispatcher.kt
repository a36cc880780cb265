/*
 * Registers AdEventListener objects per event type and fans ad and ad break events out to them.
 * dispatchAdEvent and dispatchAdBreakEvent differ only in whether an Ad or an AdBreak travels with
 * the event.
 */
package com.valsafen.android.api.ads.wrapper

import com.google.ads.interactivemedia.v3.api.AdError
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.ads.AdEvent

/**
 * Delivers ad and ad break events to the [AdEventListener]s added for their type.
 */
interface AdEventDispatcher {
    fun <T : AdEvent<*>> addEventListener(eventType: EventType<T>, eventListener: AdEventListener)

    fun <T : AdEvent<*>> removeEventListener(eventType: EventType<T>, eventListener: AdEventListener)

    /**
     * ad, adData and adError may each be null, so a call passes only what the event has.
     */
    fun <T : AdEvent<*>> dispatchAdEvent(type: EventType<T>, ad: Ad?, adData: Map<String, String>?, adError: AdError?)

    fun <T : AdEvent<*>> dispatchAdBreakEvent(type: EventType<T>, adBreak: AdBreak?, adData: Map<String, String>?, adError: AdError?)
}
