package com.valsafen.android.internal.ads.ima

import com.valsafen.android.api.ads.ima.GoogleImaAdEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import java.util.Date

/**
 * Plain holder that returns its constructor values unchanged; ad and adData may be null.
 */
open class ImaAdEvent (
        /**
         * The type of the event.
         */
        private val type: GoogleImaAdEventType,
        /**
         * The date on which the event occurred.
         */
        private val date: Date,
        /**
         * The ad associated with this event.
         */
        private val ad: ImaAd?,
        /**
         * The data of the ad associated with this event.
         */
        private val adData: Map<String, String>?
) : GoogleImaAdEvent {

    /**
     * The data of the ad associated with this event.
     */
    override fun getAdData(): Map<String, String>? {
        // May be null when the event carries no ad data.
        return adData
    }

    /**
     * The date on which the event occurred.
     */
    override fun getDate(): Date {
        return date
    }

    /**
     * The ad associated with this event.
     */
    override fun getAd(): ImaAd? {
        // Null for events not tied to a single ad.
        return ad
    }

    /**
     * The type of the event.
     */
    override fun getType(): GoogleImaAdEventType {
        return type
    }

}
