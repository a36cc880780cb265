package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.PlayingEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.PLAYING, so the constructor takes only a
 * timestamp and the current playback position, which getCurrentTime returns.
 */
public class PlayingEventImpl extends PlayerEventBase<PlayingEvent> implements PlayingEvent {

    private final double currentTime;

    public PlayingEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.PLAYING, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
