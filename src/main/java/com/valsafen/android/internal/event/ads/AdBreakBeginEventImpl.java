/*
 * Ad break event fixed to the AD_BREAK_BEGIN type. AdBreakEventImpl stores the given date and ad
 * break and returns the break from getAdBreak.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.ads.AdBreakBeginEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdBreakBeginEventImpl extends AdBreakEventImpl<AdBreakBeginEvent> implements AdBreakBeginEvent {

    public AdBreakBeginEventImpl(Date date, AdBreak adBreak) {
        super(AdsEventTypes.AD_BREAK_BEGIN, date, adBreak);
    }
}
