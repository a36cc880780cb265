package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.EndedEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.ENDED, so the constructor takes only a
 * timestamp and the playback position, which getCurrentTime later returns unchanged.
 */
public class EndedEventImpl extends PlayerEventBase<EndedEvent> implements EndedEvent {

    private final double currentTime;

    public EndedEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.ENDED, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
