/*
 * Abstract base for Chromecast events: it binds the generic self type to ChromecastEvent and
 * forwards the event type and timestamp unchanged to BaseEvent's constructor.
 */
package com.valsafen.android.internal.event.chromecast;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.chromecast.ChromecastEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class ChromecastEventBase<E extends ChromecastEvent<E>> extends BaseEvent<E> implements ChromecastEvent<E> {
    public ChromecastEventBase(EventType type, Date timestamp) {
        super(type, timestamp);
    }
}
