/*
 * Subscribes to seventeen ad event types on an Ads source and forwards each one to a CmcdProvider.
 * Five handlers (ad begin, ad end, break begin, break end and skip) send standard events through
 * specEvent using CmcdEventType names. The other twelve go through sendEvent to customEvent using
 * AdEventType names. Each handler builds its data map straight away on the thread that delivered
 * the event, turning the ad or break into JSON with asEventData, and then sends it inside a
 * coroutine on scope. Registrations last from start until stop.
 */
package com.valsafen.android.internal.ads.cmcd

import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdBeginEvent
import com.valsafen.android.api.event.ads.AdBreakBeginEvent
import com.valsafen.android.api.event.ads.AdBreakChangeEvent
import com.valsafen.android.api.event.ads.AdBreakEndEvent
import com.valsafen.android.api.event.ads.AdClickedEvent
import com.valsafen.android.api.event.ads.AdEndEvent
import com.valsafen.android.api.event.ads.AdErrorEvent
import com.valsafen.android.api.event.ads.AdFirstQuartileEvent
import com.valsafen.android.api.event.ads.AdImpressionEvent
import com.valsafen.android.api.event.ads.AdLoadedEvent
import com.valsafen.android.api.event.ads.AdMidpointEvent
import com.valsafen.android.api.event.ads.AdSkipEvent
import com.valsafen.android.api.event.ads.AdTappedEvent
import com.valsafen.android.api.event.ads.AdThirdQuartileEvent
import com.valsafen.android.api.event.ads.AddAdBreakEvent
import com.valsafen.android.api.event.ads.AddAdEvent
import com.valsafen.android.api.event.ads.AdsEventTypes
import com.valsafen.android.api.event.ads.RemoveAdBreakEvent
import com.valsafen.android.internal.cmcd.CmcdEventType
import com.valsafen.android.internal.cmcd.CmcdProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ads supplies the events and provider receives them. Unless a scope is passed in, each reporter
 * creates its own scope on Dispatchers.IO, and every send is launched there.
 */
internal class AdEventReporter(
    private val ads: Ads,
    private val provider: CmcdProvider,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) {
    /**
     * Each listener is kept in a val so that stop can hand removeEventListener the same instance
     * that start registered. A new lambda created at removal time would be a different object.
     */
    private val adError = EventListener { event: AdErrorEvent -> onAdError(event) }
    private val addAd = EventListener { event: AddAdEvent -> onAddAd(event) }
    private val adBegin = EventListener { event: AdBeginEvent -> onAdBegin(event) }
    private val adEnd = EventListener { event: AdEndEvent -> onAdEnd(event) }
    private val adFirstQuartile = EventListener { event: AdFirstQuartileEvent -> onAdFirstQuartile(event) }
    private val adMidpoint = EventListener { event: AdMidpointEvent -> onAdMidpoint(event) }
    private val adThirdQuartile = EventListener { event: AdThirdQuartileEvent -> onAdThirdQuartile(event) }
    private val adLoaded = EventListener { event: AdLoadedEvent -> onAdLoaded(event) }
    private val adImpression = EventListener { event: AdImpressionEvent -> onAdImpression(event) }
    private val adBreakBegin = EventListener { event: AdBreakBeginEvent -> onAdBreakBegin(event) }
    private val adBreakEnd = EventListener { event: AdBreakEndEvent -> onAdBreakEnd(event) }
    private val adSkip = EventListener { event: AdSkipEvent -> onAdSkip(event) }
    private val adTapped = EventListener { event: AdTappedEvent -> onAdTapped(event) }
    private val adClicked = EventListener { event: AdClickedEvent -> onAdClicked(event) }
    private val addAdBreak = EventListener { event: AddAdBreakEvent -> onAddAdBreak(event) }
    private val removeAdBreak = EventListener { event: RemoveAdBreakEvent -> onRemoveAdBreak(event) }
    private val adBreakChange = EventListener { event: AdBreakChangeEvent -> onAdBreakChange(event) }

    /**
     * Calls stop first, so calling start a second time removes the earlier registrations before
     * adding them again, rather than registering every listener twice.
     */
    fun start() {
        stop()

        ads.addEventListener(AdsEventTypes.AD_ERROR, adError)
        ads.addEventListener(AdsEventTypes.ADD_AD, addAd)
        ads.addEventListener(AdsEventTypes.AD_BEGIN, adBegin)
        ads.addEventListener(AdsEventTypes.AD_END, adEnd)
        ads.addEventListener(AdsEventTypes.AD_FIRST_QUARTILE, adFirstQuartile)
        ads.addEventListener(AdsEventTypes.AD_MIDPOINT, adMidpoint)
        ads.addEventListener(AdsEventTypes.AD_THIRD_QUARTILE, adThirdQuartile)
        ads.addEventListener(AdsEventTypes.AD_LOADED, adLoaded)
        ads.addEventListener(AdsEventTypes.AD_IMPRESSION, adImpression)
        ads.addEventListener(AdsEventTypes.AD_BREAK_BEGIN, adBreakBegin)
        ads.addEventListener(AdsEventTypes.AD_BREAK_END, adBreakEnd)
        ads.addEventListener(AdsEventTypes.AD_SKIP, adSkip)
        ads.addEventListener(AdsEventTypes.AD_TAPPED, adTapped)
        ads.addEventListener(AdsEventTypes.AD_CLICKED, adClicked)
        ads.addEventListener(AdsEventTypes.ADD_AD_BREAK, addAdBreak)
        ads.addEventListener(AdsEventTypes.REMOVE_AD_BREAK, removeAdBreak)
        ads.addEventListener(AdsEventTypes.AD_BREAK_CHANGE, adBreakChange)
    }

    /**
     * Must stay in step with start. An event type added there needs a matching removal here, or
     * its handler keeps firing after stop.
     */
    fun stop() {
        ads.removeEventListener(AdsEventTypes.AD_ERROR, adError)
        ads.removeEventListener(AdsEventTypes.ADD_AD, addAd)
        ads.removeEventListener(AdsEventTypes.AD_BEGIN, adBegin)
        ads.removeEventListener(AdsEventTypes.AD_END, adEnd)
        ads.removeEventListener(AdsEventTypes.AD_FIRST_QUARTILE, adFirstQuartile)
        ads.removeEventListener(AdsEventTypes.AD_MIDPOINT, adMidpoint)
        ads.removeEventListener(AdsEventTypes.AD_THIRD_QUARTILE, adThirdQuartile)
        ads.removeEventListener(AdsEventTypes.AD_LOADED, adLoaded)
        ads.removeEventListener(AdsEventTypes.AD_IMPRESSION, adImpression)
        ads.removeEventListener(AdsEventTypes.AD_BREAK_BEGIN, adBreakBegin)
        ads.removeEventListener(AdsEventTypes.AD_BREAK_END, adBreakEnd)
        ads.removeEventListener(AdsEventTypes.AD_SKIP, adSkip)
        ads.removeEventListener(AdsEventTypes.AD_TAPPED, adTapped)
        ads.removeEventListener(AdsEventTypes.AD_CLICKED, adClicked)
        ads.removeEventListener(AdsEventTypes.ADD_AD_BREAK, addAdBreak)
        ads.removeEventListener(AdsEventTypes.REMOVE_AD_BREAK, removeAdBreak)
        ads.removeEventListener(AdsEventTypes.AD_BREAK_CHANGE, adBreakChange)
    }

    /**
     * The data combines an optional error entry with the ad's own entry. With error "timeout" and
     * an ad present, the map has two keys. With neither present, an empty map is sent.
     */
    private fun onAdError(event: AdErrorEvent) {
        val adError = AdEventType.AD_ERROR.value
        val eventData = buildMap {
            // set inside buildMap puts the error string under its own key, which differs from the
            // ad key, so putAll below cannot overwrite it.
            event.error?.let { set("com.dolby.optiview-aderror", it) }
            event.ad?.let {
                val eventData = it.asEventData()
                putAll(eventData)
            }
        }
        sendEvent(adError, eventData)
    }

    private fun onAddAd(event: AddAdEvent) {
        val adErrorEvent = AdEventType.ADD_AD.value
        // A missing ad gives null data here, and sendEvent turns that into an empty map.
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    /**
     * Ad start goes out as a standard event rather than a custom one, so it uses specEvent and a
     * CmcdEventType name.
     */
    private fun onAdBegin(event: AdBeginEvent) {
        val specEventType = CmcdEventType.AD_START
        val eventData = event.ad?.let {
            it.asEventData()
        }
        // eventData is built before launch, so the JSON captures the ad as it was when the event
        // arrived, not when the coroutine runs.
        scope.launch {
            provider.specEvent(specEventType.value, eventData ?: mapOf())
        }
    }

    /**
     * Mirrors onAdBegin for the end of an ad, using the standard AD_END name.
     */
    private fun onAdEnd(event: AdEndEvent) {
        val specEventType = CmcdEventType.AD_END
        val eventData = event.ad?.let {
            it.asEventData()
        }
        scope.launch {
            provider.specEvent(specEventType.value, eventData ?: mapOf())
        }
    }

    /**
     * The quartile, loaded, impression, tapped and clicked handlers below all follow one pattern:
     * the AdEventType name plus the ad's data, sent as a custom event.
     */
    private fun onAdFirstQuartile(event: AdFirstQuartileEvent) {
        val adErrorEvent = AdEventType.AD_FIRST_QUARTILE.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    private fun onAdMidpoint(event: AdMidpointEvent) {
        val adErrorEvent = AdEventType.AD_MIDPOINT.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    private fun onAdThirdQuartile(event: AdThirdQuartileEvent) {
        val adErrorEvent = AdEventType.AD_THIRD_QUARTILE.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    private fun onAdLoaded(event: AdLoadedEvent) {
        val adErrorEvent = AdEventType.AD_LOADED.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    private fun onAdImpression(event: AdImpressionEvent) {
        val adErrorEvent = AdEventType.AD_IMPRESSION.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    /**
     * Break start and end use standard names and carry the break's data, not an ad's.
     */
    private fun onAdBreakBegin(event: AdBreakBeginEvent) {
        val specEventType = CmcdEventType.AD_BREAK_START
        // A break event without a break carries no ad-break key.
        val eventData = event.adBreak?.asEventData() ?: mapOf()
        scope.launch {
            provider.specEvent(specEventType.value, eventData)
        }
    }

    private fun onAdBreakEnd(event: AdBreakEndEvent) {
        val specEventType = CmcdEventType.AD_BREAK_END
        val eventData = event.adBreak?.asEventData() ?: mapOf()
        scope.launch {
            provider.specEvent(specEventType.value, eventData)
        }
    }

    /**
     * A skip is reported as the standard SKIP event with the skipped ad's data, not as a custom ad
     * event.
     */
    private fun onAdSkip(event: AdSkipEvent) {
        val specEventType = CmcdEventType.SKIP
        val eventData = event.ad?.let {
            it.asEventData()
        }
        scope.launch {
            provider.specEvent(specEventType.value, eventData ?: mapOf())
        }
    }

    private fun onAdTapped(event: AdTappedEvent) {
        val adErrorEvent = AdEventType.AD_TAPPED.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    private fun onAdClicked(event: AdClickedEvent) {
        val adErrorEvent = AdEventType.AD_CLICKED.value
        val eventData = event.ad?.let {
            it.asEventData()
        }
        sendEvent(adErrorEvent, eventData)
    }

    /**
     * The break handlers fall back to an empty map themselves, so they never pass null to
     * sendEvent.
     */
    private fun onAddAdBreak(event: AddAdBreakEvent) {
        val adErrorEvent = AdEventType.ADD_AD_BREAK.value
        val eventData = event.adBreak?.asEventData() ?: mapOf()
        sendEvent(adErrorEvent, eventData)
    }

    private fun onRemoveAdBreak(event: RemoveAdBreakEvent) {
        val adErrorEvent = AdEventType.REMOVE_AD_BREAK.value
        val eventData = event.adBreak?.asEventData() ?: mapOf()
        sendEvent(adErrorEvent, eventData)
    }

    /**
     * A break change is sent as a custom event carrying the data of the break in the event, or an
     * empty map when there is none.
     */
    private fun onAdBreakChange(event: AdBreakChangeEvent) {
        val adErrorEvent = AdEventType.AD_BREAK_CHANGE.value
        val eventData = event.adBreak?.asEventData() ?: mapOf()
        sendEvent(adErrorEvent, eventData)
    }

    /**
     * Public, and also the shared path for every custom event. Each call launches its own
     * coroutine, so on the multi-threaded IO dispatcher two sends can reach the provider in either
     * order.
     */
    fun sendEvent(eventName: String, eventData: Map<String, String>?) {
        scope.launch {
            provider.customEvent(eventName, eventData ?: mapOf())
        }
    }

}
