package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.ReadyStateChangeEvent;
import com.valsafen.android.api.player.ReadyState;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.READYSTATECHANGE. It pairs the playback
 * position with the new ReadyState.
 */
public class ReadyStateChangeEventImpl extends PlayerEventBase<ReadyStateChangeEvent> implements ReadyStateChangeEvent {

    private final double currentTime;
    private final ReadyState readyState;

    /**
     * The timestamp records when the event was made, while currentTime is the media position as a
     * double; readyState is stored as given, and getReadyState returns that same value without
     * checks.
     */
    public ReadyStateChangeEventImpl(Date timestamp, double currentTime, ReadyState readyState) {
        super(PlayerEventTypes.READYSTATECHANGE, timestamp);
        this.currentTime = currentTime;
        this.readyState = readyState;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public ReadyState getReadyState() {
        return readyState;
    }
}
