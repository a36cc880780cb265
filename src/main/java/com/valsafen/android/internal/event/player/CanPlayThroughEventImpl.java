/*
 * Player event holding a single playback position, set once in the constructor. The caller
 * supplies the EventType rather than the class fixing one, and getCurrentTime returns the stored
 * value.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.CanPlayThroughEvent;

import java.util.Date;

public class CanPlayThroughEventImpl extends PlayerEventBase<CanPlayThroughEvent> implements CanPlayThroughEvent {
    private final double currentTime;

    public CanPlayThroughEventImpl(EventType<CanPlayThroughEvent> type, Date timestamp, double currentTime) {
        super(type, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
