/*
 * Event record reporting a change on one text track. The constructor passes type and timestamp up
 * to BaseTrackEvent and keeps the track in a final field, which getTrack returns as given, null
 * included.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.ChangeEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class ChangeEventImpl extends BaseTrackEvent<ChangeEvent> implements ChangeEvent {

    private final TextTrack track;

    public ChangeEventImpl(EventType<ChangeEvent> type, Date timestamp, TextTrack track) {
        super(type, timestamp);
        this.track = track;

    }

    @Override
    public TextTrack getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // Builds, for example, texttrack.ChangeEvent{track=<track text><base text> }, with no
        // separator before the base class output.
        return "texttrack.ChangeEvent{" + "track=" + track + super.toString() + " }";
    }

}
