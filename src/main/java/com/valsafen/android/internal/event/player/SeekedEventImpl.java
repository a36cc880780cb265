package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.SeekedEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.SEEKED, so callers pass only a timestamp and
 * the playback position, which getCurrentTime returns unchanged.
 */
public class SeekedEventImpl extends PlayerEventBase<SeekedEvent> implements SeekedEvent {

    private final double currentTime;

    public SeekedEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.SEEKED, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
