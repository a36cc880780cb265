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
        override val type: GoogleImaAdEventType,
        /**
         * The date on which the event occurred.
         */
        override val date: Date,
        /**
         * The ad associated with this event.
         */
        override val ad: ImaAd?,
        /**
         * The data of the ad associated with this event.
         */
        // May be null when the event carries no ad data.
        override val adData: Map<String, String>?
) : GoogleImaAdEvent
