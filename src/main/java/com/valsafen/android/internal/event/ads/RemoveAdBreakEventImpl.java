/*
 * Ad break event fixed to the REMOVE_AD_BREAK type. AdBreakEventImpl stores the given date and ad
 * break and returns the break from getAdBreak.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.ads.AdsEventTypes;
import com.valsafen.android.api.event.ads.RemoveAdBreakEvent;

import java.util.Date;

public class RemoveAdBreakEventImpl extends AdBreakEventImpl<RemoveAdBreakEvent> implements RemoveAdBreakEvent {

    public RemoveAdBreakEventImpl(Date date, AdBreak adBreak) {
        super(AdsEventTypes.REMOVE_AD_BREAK, date, adBreak);
    }

}
