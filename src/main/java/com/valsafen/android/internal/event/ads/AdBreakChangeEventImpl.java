/*
 * Ad break event fixed to the AD_BREAK_CHANGE type. AdBreakEventImpl stores the given date and ad
 * break and returns the break from getAdBreak.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.ads.AdBreakChangeEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdBreakChangeEventImpl extends AdBreakEventImpl<AdBreakChangeEvent> implements AdBreakChangeEvent {

    public AdBreakChangeEventImpl(Date date, AdBreak adBreak) {
        super(AdsEventTypes.AD_BREAK_CHANGE, date, adBreak);
    }
}
