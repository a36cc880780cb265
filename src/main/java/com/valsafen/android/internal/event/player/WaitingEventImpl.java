package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.WaitingEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.WAITING, so the constructor takes only a
 * timestamp and the playback position, which getCurrentTime returns.
 */
public class WaitingEventImpl extends PlayerEventBase<WaitingEvent> implements WaitingEvent {

    private final double currentTime;

    public WaitingEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.WAITING, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
