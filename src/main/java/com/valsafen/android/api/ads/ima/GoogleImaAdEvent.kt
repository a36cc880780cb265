package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.ads.AdEvent

/**
 * Ad event fired by the Google IMA integration; both ad and adData may be null.
 */
public interface GoogleImaAdEvent: AdEvent<GoogleImaAdEvent> {

    /**
     * Narrowed so listeners receive events typed as GoogleImaAdEvent.
     */
    public override val type: EventType<GoogleImaAdEvent>

    /**
     * The ad object for this event (may be needed for tracking).
     */
    public val ad: GoogleImaAd?

    /**
     * Contains any data included in this ad event.
     */
    public val adData: Map<String, String>?

}
