package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.AdError
import com.valsafen.android.api.ads.ima.GoogleImaAdErrorEvent
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import java.util.Date

/**
 * Represents an IMA ad error event.
 */
class ImaAdErrorEvent
(
    type: GoogleImaAdEventType,
    date: Date,
    ad: ImaAd?,
    adData: Map<String, String>?,
    /**
     * The IMA error associated with this event.
     */
    // May be null when the event carries no error object.
    override val adError: AdError?
) : ImaAdEvent(
    type,
    date,
    ad,
    adData), GoogleImaAdErrorEvent
