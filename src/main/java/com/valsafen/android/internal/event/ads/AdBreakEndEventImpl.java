/*
 * Ad break event fixed to the AD_BREAK_END type. The given date and ad break are kept by
 * AdBreakEventImpl, which supplies getAdBreak.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.ads.AdBreakEndEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AdBreakEndEventImpl extends AdBreakEventImpl<AdBreakEndEvent> implements AdBreakEndEvent {

    public AdBreakEndEventImpl(Date date, AdBreak adBreak) {
        super(AdsEventTypes.AD_BREAK_END, date, adBreak);
    }
}
