package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.DurationChangeEvent;

import java.util.Date;

/**
 * Player event that carries a media duration. The caller picks the EventType.
 */
public class DurationChangeEventImpl extends PlayerEventBase<DurationChangeEvent> implements DurationChangeEvent {

    /**
     * Stored as a boxed Double rather than a primitive, so the field may be null; getDuration
     * returns it exactly as passed, without unboxing.
     */
    private final Double duration;

    public DurationChangeEventImpl(EventType<DurationChangeEvent> type, Date timestamp, Double duration) {
        super(type, timestamp);
        this.duration = duration;
    }

    @Override
    public Double getDuration() {
        return duration;
    }
}
