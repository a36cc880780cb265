/*
 * Pairs a text track with one of its cues for an UpdateCueEvent. The constructor forwards type and
 * timestamp to BaseTrackEvent and keeps track and cue in final fields, which the getters return
 * unchanged. No argument is checked for null.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.UpdateCueEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class UpdateCueEventImpl extends BaseTrackEvent<UpdateCueEvent> implements UpdateCueEvent {

    private final TextTrack track;
    private final TextTrackCue cue;

    public UpdateCueEventImpl(EventType<UpdateCueEvent> type, Date timestamp, TextTrack track, TextTrackCue cue) {
        super(type, timestamp);
        this.track = track;
        this.cue = cue;
    }

    @Override
    public TextTrackCue getCue() { return cue; }

    @Override
    public TextTrack getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // The text shows the cue rather than the track, followed directly by the base class text.
        return "texttrack.UpdateCueEvent{" + "cue=" + cue + super.toString() + " }";
    }
}
