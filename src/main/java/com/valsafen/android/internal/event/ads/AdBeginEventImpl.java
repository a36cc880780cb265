/*
 * Ad event fixed to the AD_BEGIN type. It keeps the given date and single ad through
 * SingleAdEventImpl, which also supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdBeginEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

/**
 * @see AdsEventTypes#AD_BEGIN
 */
public class AdBeginEventImpl extends SingleAdEventImpl<AdBeginEvent> implements AdBeginEvent {

    public AdBeginEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_BEGIN, date, ad);
    }
}
