/*
 * Base event that holds an event type and a date, both set once in the constructor. The getters
 * return them unchanged, and toString prints both.
 */
package com.valsafen.android.internal.event;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventType;

import java.util.Date;

public class BaseEvent<E extends Event<?>> implements Event<E> {

    private final EventType<E> type;
    private final Date date;

    /**
     * The type parameter is raw, so nothing checks at compile time that the given type matches E.
     */
    public BaseEvent(EventType type, Date date) {
        this.type = type;
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public EventType<E> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event{type=" + this.type + ", date=" + this.date + "}";
    }

}
