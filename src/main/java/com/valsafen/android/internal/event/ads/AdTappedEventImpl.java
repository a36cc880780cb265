/*
 * Ad event fixed to the AD_TAPPED type. It holds the given date and ad through SingleAdEventImpl,
 * which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdTappedEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdTappedEventImpl extends SingleAdEventImpl<AdTappedEvent> implements AdTappedEvent {

    public AdTappedEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_TAPPED, date, ad);
    }
}
