package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PauseEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.PAUSE, so the constructor needs only a
 * timestamp and the playback position, which getCurrentTime returns as passed.
 */
public class PauseEventImpl extends PlayerEventBase<PauseEvent> implements PauseEvent {

    private final double currentTime;

    public PauseEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.PAUSE, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
