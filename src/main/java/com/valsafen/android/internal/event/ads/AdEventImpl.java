/*
 * Abstract base for ad events. It only passes the type and date on to BaseEvent and ties them to
 * the AdEvent interface.
 */
package com.valsafen.android.internal.event.ads;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.ads.AdEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class AdEventImpl<E extends AdEvent<E>> extends BaseEvent<E> implements AdEvent<E> {

    public AdEventImpl(EventType type, Date date) {
        super(type, date);
    }
}
