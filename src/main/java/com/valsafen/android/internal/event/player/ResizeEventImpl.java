package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.ResizeEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.RESIZE. It stores a playback position and
 * integer width and height.
 */
public class ResizeEventImpl extends PlayerEventBase<ResizeEvent> implements ResizeEvent {

    private final double currentTime;
    private final int width;
    private final int height;

    /**
     * The constructor takes width before height, although the getters list height first. A call
     * with (t, 3.0, 1920, 1080) gives getWidth 1920 and getHeight 1080; since both are int, a
     * swapped call still compiles.
     */
    public ResizeEventImpl(Date timestamp, double currentTime, int width, int height) {
        super(PlayerEventTypes.RESIZE, timestamp);
        this.currentTime = currentTime;
        this.width = width;
        this.height = height;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }
}
