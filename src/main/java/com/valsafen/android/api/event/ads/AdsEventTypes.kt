/*
 * Holds one shared EventType key per ad event, each built from a lowercase name. Every event
 * interface here extends AdEvent, so all of these keys can be used with the listener methods of
 * Ads. A key's type parameter ties it to its event interface, so a listener receives that
 * interface without casting.
 */
package com.valsafen.android.api.event.ads

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the ad events.
 */
object AdsEventTypes {
    @JvmField
    val AD_BEGIN: EventType<AdBeginEvent> = EventTypeImpl("adbegin")

    /**
     * The break keys deliver AdBreakEvent subtypes that carry adBreak; the other keys deliver
     * SingleAdEvent subtypes that carry ad.
     */
    @JvmField
    val AD_BREAK_BEGIN: EventType<AdBreakBeginEvent> = EventTypeImpl("adbreakbegin")

    @JvmField
    val AD_BREAK_CHANGE: EventType<AdBreakChangeEvent> = EventTypeImpl("adbreakchange")

    @JvmField
    val AD_BREAK_END: EventType<AdBreakEndEvent> = EventTypeImpl("adbreakend")

    @JvmField
    val AD_CLICKED: EventType<AdClickedEvent> = EventTypeImpl("adclicked")

    @JvmField
    val AD_END: EventType<AdEndEvent> = EventTypeImpl("adend")

    /**
     * Its event adds a nullable error string to the ad.
     */
    @JvmField
    val AD_ERROR: EventType<AdErrorEvent> = EventTypeImpl("aderror")

    @JvmField
    val AD_FIRST_QUARTILE: EventType<AdFirstQuartileEvent> = EventTypeImpl("adfirstquartile")

    @JvmField
    val AD_IMPRESSION: EventType<AdImpressionEvent> = EventTypeImpl("adimpression")

    @JvmField
    val AD_LOADED: EventType<AdLoadedEvent> = EventTypeImpl("adloaded")

    @JvmField
    val AD_MIDPOINT: EventType<AdMidpointEvent> = EventTypeImpl("admidpoint")

    @JvmField
    val AD_SKIP: EventType<AdSkipEvent> = EventTypeImpl("adskip")

    @JvmField
    val AD_TAPPED: EventType<AdTappedEvent> = EventTypeImpl("adtapped")

    @JvmField
    val AD_THIRD_QUARTILE: EventType<AdThirdQuartileEvent> = EventTypeImpl("adthirdquartile")

    @JvmField
    val ADD_AD: EventType<AddAdEvent> = EventTypeImpl("addad")

    @JvmField
    val ADD_AD_BREAK: EventType<AddAdBreakEvent> = EventTypeImpl("addadbreak")

    @JvmField
    val REMOVE_AD_BREAK: EventType<RemoveAdBreakEvent> = EventTypeImpl("removeadbreak")

}
