package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.SeekingEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.SEEKING. The constructor takes a timestamp
 * and the playback position, and getCurrentTime returns the position as passed.
 */
public class SeekingEventImpl extends PlayerEventBase<SeekingEvent> implements SeekingEvent {

    private final double currentTime;

    public SeekingEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.SEEKING, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
