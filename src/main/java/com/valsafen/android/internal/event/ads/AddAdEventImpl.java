/*
 * Ad event fixed to the ADD_AD type. It holds the given date and ad through SingleAdEventImpl,
 * which supplies getAd.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AddAdEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AddAdEventImpl extends SingleAdEventImpl<AddAdEvent> implements AddAdEvent {

    public AddAdEventImpl(Date date, Ad ad) {
        super(AdsEventTypes.ADD_AD, date, ad);
    }
}
