/*
 * Ad event fixed to the AD_END type. It keeps the given date and single ad through
 * SingleAdEventImpl, which also supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdEndEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

/**
 * @see AdsEventTypes#AD_END
 */
public class AdEndEventImpl extends SingleAdEventImpl<AdEndEvent> implements AdEndEvent {

    public AdEndEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_END, date, ad);
    }
}
