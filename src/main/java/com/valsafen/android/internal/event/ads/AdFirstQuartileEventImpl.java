/*
 * Ad event fixed to the AD_FIRST_QUARTILE type. It keeps the given date and single ad through
 * SingleAdEventImpl, which also supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdFirstQuartileEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdFirstQuartileEventImpl extends SingleAdEventImpl<AdFirstQuartileEvent> implements AdFirstQuartileEvent {

    public AdFirstQuartileEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_FIRST_QUARTILE, date, ad);
    }
}
