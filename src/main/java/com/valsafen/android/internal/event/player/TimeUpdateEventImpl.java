/*
 * Player event whose type is always PlayerEventTypes.TIMEUPDATE. It carries the playback position
 * and a program date-time.
 */
package com.valsafen.android.internal.event.player;

import com.valsafen.android.api.event.player.PlayerEventTypes;
import com.valsafen.android.api.event.player.TimeUpdateEvent;

import java.util.Date;

public class TimeUpdateEventImpl extends PlayerEventBase<TimeUpdateEvent> implements TimeUpdateEvent  {

    private final double currentTime;
    private final Date currentProgramDateTime;

    /**
     * Two Date parameters are taken in order: timestamp goes to the base event, and
     * currentProgramDateTime is kept here. Swapping them still compiles, so the order matters.
     * getCurrentProgramDateTime returns the stored Date, which may be null if null was passed.
     */
    public TimeUpdateEventImpl(Date timestamp, double currentTime, Date currentProgramDateTime) {
        super(PlayerEventTypes.TIMEUPDATE, timestamp);
        this.currentTime = currentTime;
        this.currentProgramDateTime = currentProgramDateTime;
    }

    @Override
    public Date getCurrentProgramDateTime() {
        return currentProgramDateTime;
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }
}
