/*
 * Event that carries one ad break along with the type and date kept by BaseEvent. Subclasses fix
 * the type, and getAdBreak returns the stored break unchanged.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.AdBreak;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.ads.AdBreakEvent;

import java.util.Date;

public class AdBreakEventImpl<E extends AdBreakEvent<E>> extends AdEventImpl<E> implements AdBreakEvent<E> {
    private final AdBreak adBreak;

    /**
     * The type is raw, so callers must pass one that matches E.
     */
    public AdBreakEventImpl(EventType type, Date date, AdBreak adBreak) {
        super(type, date);
        this.adBreak = adBreak;
    }

    @Override
    public AdBreak getAdBreak() {
        return adBreak;
    }
}
