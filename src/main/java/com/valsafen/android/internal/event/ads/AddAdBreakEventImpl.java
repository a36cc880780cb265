/*
 * Ad break event fixed to the ADD_AD_BREAK type. AdBreakEventImpl stores the given date and ad
 * break and supplies getAdBreak.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.ads.AddAdBreakEvent;
import com.valsafen.android.api.event.ads.AdsEventTypes;

import java.util.Date;

public class AddAdBreakEventImpl extends AdBreakEventImpl<AddAdBreakEvent> implements AddAdBreakEvent {

    public AddAdBreakEventImpl(Date date, AdBreak adBreak) {
        super(AdsEventTypes.ADD_AD_BREAK, date, adBreak);
    }
}
