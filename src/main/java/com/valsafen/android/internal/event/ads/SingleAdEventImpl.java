/*
 * Event that carries one ad along with the type and date kept by BaseEvent. Subclasses fix the
 * type, and getAd returns the stored ad unchanged.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.ads.Ad;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.ads.AdEvent;
import com.valsafen.android.api.event.ads.SingleAdEvent;

import java.util.Date;

public class SingleAdEventImpl<E extends AdEvent<E>> extends AdEventImpl<E> implements SingleAdEvent<E> {

    private final Ad ad;

    /**
     * The type is raw, so callers must pass one that matches E.
     */
    public SingleAdEventImpl(EventType type, Date date, Ad ad) {
        super(type, date);
        this.ad = ad;
    }

    @Override
    public Ad getAd() {
        return ad;
    }
}
