/*
 * Receives both the ad callbacks and the ad break callbacks from an AdEventDispatcher.
 */
package com.valsafen.android.api.ads.wrapper

import com.google.ads.interactivemedia.v3.api.AdError
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.event.EventType

/**
 * Receives the ad and ad break events of an [AdsApiWrapper].
 */
interface AdEventListener {
    /**
     * type is EventType<*>, so a listener added for several types tells them apart by comparing it
     * with the constants.
     */
    fun onAdEvent(type: EventType<*>, ad: Ad?, adData: Map<String, String>?, adError: AdError?)

    fun onAdBreakEvent(type: EventType<*>, adBreak: AdBreak?, adData: Map<String, String>?, adError: AdError?)
}
