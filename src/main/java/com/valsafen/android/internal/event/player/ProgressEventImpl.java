package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.ProgressEvent;

import java.util.Date;

/**
 * Player event that records the playback position passed at construction. Its EventType is
 * supplied by the caller instead of being fixed, and getCurrentTime returns that stored position.
 */
public class ProgressEventImpl extends PlayerEventBase<ProgressEvent> implements ProgressEvent {

    private final double currentTime;

    public ProgressEventImpl(EventType<ProgressEvent> type, Date timestamp, double currentTime) {
        super(type, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
