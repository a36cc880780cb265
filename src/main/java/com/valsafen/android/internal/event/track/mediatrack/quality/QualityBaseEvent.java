/*
 * Abstract base for quality events that holds no state of its own. It forwards the type and
 * timestamp to BaseEvent and ties its subclasses to the QualityEvent contract.
 */
package com.valsafen.android.internal.event.track.mediatrack.quality;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.quality.QualityEvent;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class QualityBaseEvent<E extends Event<E>>
        extends BaseEvent<E>
        implements QualityEvent<E> {

    public QualityBaseEvent(EventType type, Date timestamp) {
        super(type, timestamp);
    }
}
