/*
 * Event record carrying the text track for a CueChangeEvent. Type and timestamp go to
 * BaseTrackEvent, and the track is kept unchecked in a final field.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.CueChangeEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class CueChangeEventImpl extends BaseTrackEvent<CueChangeEvent>
        implements CueChangeEvent {

    private final TextTrack track;

    public CueChangeEventImpl(EventType<CueChangeEvent> type, Date timestamp, TextTrack track) {
        super(type, timestamp);
        this.track = track;
    }

    /**
     * Exposed under the name getTextTrack declared by CueChangeEvent, not getTrack as in the other
     * event classes here.
     */
    @Override
    public TextTrack getTextTrack() {
        return track;
    }

    @Override
    public String toString() {
        return "texttrack.CueChangeEvent{" + "track=" + track + super.toString() + " }";
    }
}
