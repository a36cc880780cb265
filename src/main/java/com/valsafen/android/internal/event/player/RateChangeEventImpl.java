package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.RateChangeEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.RATECHANGE. It stores a playback position and
 * a playback rate.
 */
public class RateChangeEventImpl extends PlayerEventBase<RateChangeEvent> implements RateChangeEvent {

    private final double currentTime;
    private final double playbackRate;

    /**
     * Both numbers are doubles, so swapping them still compiles. A call with (t, 12.5, 2.0) yields
     * getCurrentTime 12.5 and getPlaybackRate 2.0; reversing the two arguments reverses the
     * getters.
     */
    public RateChangeEventImpl(Date timestamp, double currentTime, double playbackRate) {
        super(PlayerEventTypes.RATECHANGE, timestamp);
        this.currentTime = currentTime;
        this.playbackRate = playbackRate;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public double getPlaybackRate() {
        return playbackRate;
    }
}
