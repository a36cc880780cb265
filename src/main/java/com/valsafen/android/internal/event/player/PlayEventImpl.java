package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayEvent;
import com.valsafen.android.api.event.player.PlayerEventTypes;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.PLAY. Callers give only the timestamp and the
 * playback position, and getCurrentTime returns that position unchanged.
 */
public class PlayEventImpl extends PlayerEventBase<PlayEvent> implements PlayEvent {

    private final double currentTime;

    public PlayEventImpl(Date timestamp, double currentTime) {
        super(PlayerEventTypes.PLAY, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
