/*
 * Ad event fixed to the AD_ERROR type. Besides the date and ad kept by SingleAdEventImpl, it holds
 * an error string, which getError returns exactly as it was given.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.ads.AdErrorEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

/**
 * @see AdsEventTypes#AD_ERROR
 */
public class AdErrorEventImpl extends SingleAdEventImpl<AdErrorEvent> implements AdErrorEvent {

    private final String error;

    public AdErrorEventImpl(Date date, Ad ad, String error) {
        super(AdsEventTypes.AD_ERROR, date, ad);
        this.error = error;
    }

    @Override
    public String getError() {
        return error;
    }
}
