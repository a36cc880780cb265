/*
 * Ad event fixed to the AD_MIDPOINT type. It holds the given date and ad through
 * SingleAdEventImpl, which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdMidpointEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdMidpointEventImpl extends SingleAdEventImpl<AdMidpointEvent> implements AdMidpointEvent {

    public AdMidpointEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_MIDPOINT, date, ad);
    }
}
