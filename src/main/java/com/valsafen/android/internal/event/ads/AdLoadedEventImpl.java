/*
 * Ad event fixed to the AD_LOADED type. It holds the given date and ad through SingleAdEventImpl,
 * which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdLoadedEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdLoadedEventImpl extends SingleAdEventImpl<AdLoadedEvent> implements AdLoadedEvent {

    public AdLoadedEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.AD_LOADED, date, ad);
    }
}
