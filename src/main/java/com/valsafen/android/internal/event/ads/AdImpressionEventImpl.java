/*
 * Ad event fixed to the AD_IMPRESSION type. It keeps the given date and single ad through
 * SingleAdEventImpl, which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdImpressionEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdImpressionEventImpl extends SingleAdEventImpl<AdImpressionEvent> implements AdImpressionEvent {

    public AdImpressionEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_IMPRESSION, date, ad);
    }
}
