/*
 * Ad event fixed to the AD_THIRD_QUARTILE type. It keeps the given date and single ad through
 * SingleAdEventImpl, which also supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdThirdQuartileEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdThirdQuartileEventImpl extends SingleAdEventImpl<AdThirdQuartileEvent> implements AdThirdQuartileEvent {

    public AdThirdQuartileEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_THIRD_QUARTILE, date, ad);
    }
}
