/*
 * Player event that stores the playback position passed at construction. Unlike the events with a
 * fixed type, the caller chooses its EventType, and getCurrentTime returns the stored position.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.CanPlayEvent;

import java.util.Date;

public class CanPlayEventImpl extends PlayerEventBase<CanPlayEvent> implements CanPlayEvent {
    private final double currentTime;

    public CanPlayEventImpl(EventType<CanPlayEvent> type, Date timestamp, double currentTime) {
        super(type, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
