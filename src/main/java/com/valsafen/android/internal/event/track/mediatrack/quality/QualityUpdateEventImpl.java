/*
 * Quality update event with no payload beyond its type and timestamp. The caller chooses the event
 * type. toString only puts a fixed label in front of the superclass text.
 */
package com.valsafen.android.internal.event.track.mediatrack.quality;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.quality.QualityUpdateEvent;

import java.util.Date;

public class QualityUpdateEventImpl
        extends QualityBaseEvent<QualityUpdateEvent>
        implements QualityUpdateEvent {

    public QualityUpdateEventImpl(EventType<QualityUpdateEvent> type, Date timestamp) {
        super(type, timestamp);
    }

    @Override
    public String toString() {
        return "QualityUpdateEvent{" +
                super.toString() +
                " }";
    }
}
