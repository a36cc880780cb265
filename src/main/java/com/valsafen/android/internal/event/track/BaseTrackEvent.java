/*
 * Abstract base for track events that adds no state of its own. It passes the event type and
 * timestamp to BaseEvent and ties its subclasses to the TrackEvent contract.
 */
package com.valsafen.android.internal.event.track;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.TrackEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class BaseTrackEvent<E extends Event<E>>
        extends BaseEvent<E>
        implements TrackEvent<E> {

    public BaseTrackEvent(EventType type, Date timestamp) {
        super(type, timestamp);
    }

}
