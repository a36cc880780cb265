/*
 * Holds the text track and the cue for an AddCueEvent in final fields, and the two getters return
 * them unchanged. The constructor passes type and timestamp up to BaseTrackEvent. No null check is
 * made, so a null track or cue is stored and returned as given.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.AddCueEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class AddCueEventImpl extends BaseTrackEvent<AddCueEvent> implements AddCueEvent {

    private final TextTrack track;
    private final TextTrackCue cue;

    public AddCueEventImpl(EventType<AddCueEvent> type, Date timestamp, TextTrack track, TextTrackCue cue) {
        super(type, timestamp);
        this.track = track;
        this.cue = cue;
    }

    @Override
    public TextTrackCue getCue() {
        return cue;
    }

    @Override
    public TextTrack getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // The text names only the track, not the cue, and the base class text follows directly
        // after it with no separator.
        return "texttrack.AddCueEvent{" + "track=" + track + super.toString() + " }";
    }
}
