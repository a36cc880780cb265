/*
 * Ad event fixed to the AD_SKIP type. It holds the given date and ad through SingleAdEventImpl,
 * which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdSkipEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdSkipEventImpl extends SingleAdEventImpl<AdSkipEvent> implements AdSkipEvent {

    public AdSkipEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_SKIP, date, ad);
    }
}
