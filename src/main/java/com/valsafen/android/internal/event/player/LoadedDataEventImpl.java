package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.LoadedDataEvent;

import java.util.Date;

/**
 * Player event recording one playback position, stored once in the constructor. The caller passes
 * in the EventType instead of the class fixing it, and getCurrentTime returns the stored position.
 */
public class LoadedDataEventImpl extends PlayerEventBase<LoadedDataEvent> implements LoadedDataEvent {

    private final double currentTime;

    public LoadedDataEventImpl(EventType<LoadedDataEvent> type, Date timestamp, double currentTime) {
        super(type, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

}
