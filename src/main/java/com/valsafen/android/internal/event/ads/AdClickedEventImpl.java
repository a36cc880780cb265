/*
 * Ad event fixed to the AD_CLICKED type. It holds the given date and ad through SingleAdEventImpl,
 * which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdClickedEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdClickedEventImpl extends SingleAdEventImpl<AdClickedEvent> implements AdClickedEvent {

    public AdClickedEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_CLICKED, date, ad);
    }
}
