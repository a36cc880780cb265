package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.player.LoadedMetadataEvent;

import java.util.Date;

/**
 * Player event that keeps the playback position given at construction. Its EventType comes from
 * the caller rather than a fixed constant, and getCurrentTime returns the stored position
 * unchanged.
 */
public class LoadedMetadataEventImpl extends PlayerEventBase<LoadedMetadataEvent> implements LoadedMetadataEvent {

    private final double currentTime;

    public LoadedMetadataEventImpl(EventType<LoadedMetadataEvent> type, Date timestamp, double currentTime) {
        super(type, timestamp);
        this.currentTime = currentTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
