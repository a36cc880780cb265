/*
 * Abstract base for cache events: it ties the generic self type to CacheEvent and passes the event
 * type and timestamp unchanged to BaseEvent.
 */
package com.valsafen.android.internal.event.cache;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.cache.CacheEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class CacheEventBase<E extends CacheEvent<E>> extends BaseEvent<E> implements CacheEvent<E> {
    public CacheEventBase(EventType type, Date timestamp) {
        super(type, timestamp);
    }
}
