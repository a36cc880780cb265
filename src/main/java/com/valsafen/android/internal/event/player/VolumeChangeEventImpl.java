package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.VolumeChangeEvent;

import java.util.Date;

/**
 * Player event whose type is always PlayerEventTypes.VOLUMECHANGE. It stores a playback position
 * and a volume.
 */
public class VolumeChangeEventImpl extends PlayerEventBase<VolumeChangeEvent> implements VolumeChangeEvent {

    private final double currentTime;
    private final double volume;

    /**
     * currentTime and volume are both doubles, so swapped arguments compile. For example, (t,
     * 42.0, 0.5) gives getCurrentTime 42.0 and getVolume 0.5.
     */
    public VolumeChangeEventImpl(Date timestamp, double currentTime, double volume) {
        super(PlayerEventTypes.VOLUMECHANGE, timestamp);
        this.currentTime = currentTime;
        this.volume = volume;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public double getVolume() {
        return volume;
    }
}
