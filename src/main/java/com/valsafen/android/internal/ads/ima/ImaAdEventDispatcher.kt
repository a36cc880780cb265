/*
 * Turns IMA SDK ad events and errors into player-level ad event objects and sends each one to the
 * AdsManager through dispatchEvent, the single exit point. Raw IMA event types first pass through
 * mapEventType. Callers that already hold a GoogleImaAdEventType enter at dispatchTheoEvent
 * instead. Every event is stamped with the current time when it is built, and the ad and its data
 * map are passed along unchanged, null included.
 */
package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.internal.ads.AdsManager
import com.valsafen.android.internal.event.ads.AdErrorEventImpl
import java.util.Date

/**
 * Translates events from the IMA SDK into player-level ad events and forwards every one of them to
 * the shared ads manager.
 */
internal class ImaAdEventDispatcher(val ads: AdsManager) {
    /**
     * Maps the IMA type and then builds the event like any already-mapped one, so an unrecognised
     * IMA type still produces an event, typed UNKNOWN.
     */
    fun dispatchImaEvent(eventType: AdEventType, ad: ImaAd?, adData: Map<String, String>?) {
        dispatchTheoEvent(mapEventType(eventType), ad, adData)
    }

    /**
     * Entry point for events that have nothing to map; the timestamp is the moment of this call.
     */
    fun dispatchTheoEvent(eventType: GoogleImaAdEventType, ad: ImaAd?, adData: Map<String, String>?) {
        dispatchEvent(ImaAdEvent(eventType, Date(), ad, adData))
    }

    fun dispatchAdError(adError: AdError, ad: ImaAd?, adData: Map<String, String>?) {
        // Only load-type errors become AD_BREAK_FETCH_ERROR; any other IMA error type is reported
        // as AD_ERROR.
        val eventType = if (adError.errorType == AdError.AdErrorType.LOAD) GoogleImaAdEventType.AD_BREAK_FETCH_ERROR else GoogleImaAdEventType.AD_ERROR
        // Each error is dispatched twice: first as the IMA-specific event carrying the full
        // AdError, then as the generic ad error event with only the message.
        dispatchEvent(ImaAdErrorEvent(eventType, Date(), ad, adData, adError))
        // Each of the two events takes its own Date, so their timestamps can differ by the time
        // the first dispatch took.
        dispatchEvent(AdErrorEventImpl(Date(), ad, adError.message))
    }

    /**
     * Hands the event straight to the manager, with no queue or filtering here; the other dispatch
     * methods all end here.
     */
    fun dispatchEvent(event: AdEvent<*>) {
        ads.dispatchEvent(event)
    }

    /**
     * Keeps the type mapping outside the instance, since it depends on no dispatcher state.
     */
    companion object {
        /**
         * IMA event types without a case here, including any added by later SDK releases, map to
         * UNKNOWN instead of failing.
         */
        private fun mapEventType(type: AdEventType): GoogleImaAdEventType {
            when (type) {
                AdEventType.ALL_ADS_COMPLETED -> return GoogleImaAdEventType.ALL_ADS_COMPLETED
                // An IMA event of this type and a LOAD-type AdError both reach listeners as
                // AD_BREAK_FETCH_ERROR, but only the error path also sends the generic ad error
                // event.
                AdEventType.AD_BREAK_FETCH_ERROR -> return GoogleImaAdEventType.AD_BREAK_FETCH_ERROR
                AdEventType.CLICKED -> return GoogleImaAdEventType.CLICKED
                AdEventType.COMPLETED -> return GoogleImaAdEventType.COMPLETED
                AdEventType.CUEPOINTS_CHANGED -> return GoogleImaAdEventType.CUEPOINTS_CHANGED
                AdEventType.CONTENT_PAUSE_REQUESTED -> return GoogleImaAdEventType.CONTENT_PAUSE_REQUESTED
                AdEventType.CONTENT_RESUME_REQUESTED -> return GoogleImaAdEventType.CONTENT_RESUME_REQUESTED
                AdEventType.FIRST_QUARTILE -> return GoogleImaAdEventType.FIRST_QUARTILE
                // LOG events are forwarded like any other, so listeners get them alongside
                // playback events.
                AdEventType.LOG -> return GoogleImaAdEventType.LOG
                AdEventType.AD_BREAK_READY -> return GoogleImaAdEventType.AD_BREAK_READY
                AdEventType.MIDPOINT -> return GoogleImaAdEventType.MIDPOINT
                AdEventType.PAUSED -> return GoogleImaAdEventType.PAUSED
                AdEventType.RESUMED -> return GoogleImaAdEventType.RESUMED
                AdEventType.SKIPPABLE_STATE_CHANGED -> return GoogleImaAdEventType.SKIPPABLE_STATE_CHANGED
                AdEventType.SKIPPED -> return GoogleImaAdEventType.SKIPPED
                AdEventType.STARTED -> return GoogleImaAdEventType.STARTED
                AdEventType.TAPPED -> return GoogleImaAdEventType.TAPPED
                AdEventType.ICON_TAPPED -> return GoogleImaAdEventType.ICON_TAPPED
                AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> return GoogleImaAdEventType.ICON_FALLBACK_IMAGE_CLOSED
                AdEventType.THIRD_QUARTILE -> return GoogleImaAdEventType.THIRD_QUARTILE
                AdEventType.LOADED -> return GoogleImaAdEventType.LOADED
                AdEventType.AD_PROGRESS -> return GoogleImaAdEventType.AD_PROGRESS
                AdEventType.AD_BUFFERING -> return GoogleImaAdEventType.AD_BUFFERING
                AdEventType.AD_BREAK_STARTED -> return GoogleImaAdEventType.AD_BREAK_STARTED
                AdEventType.AD_BREAK_ENDED -> return GoogleImaAdEventType.AD_BREAK_ENDED
                AdEventType.AD_PERIOD_STARTED -> return GoogleImaAdEventType.AD_PERIOD_STARTED
                AdEventType.AD_PERIOD_ENDED -> return GoogleImaAdEventType.AD_PERIOD_ENDED
                AdEventType.PAUSE_AD_READY -> return GoogleImaAdEventType.PAUSE_AD_READY
                else -> return GoogleImaAdEventType.UNKNOWN
            }
        }
    }
}
