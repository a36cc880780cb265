/*
 * Pairs a text track with one of its cues for an ExitCueEvent. The constructor forwards type and
 * timestamp to BaseTrackEvent and stores track and cue in final fields, which getTrack and getCue
 * return unchanged. Null arguments are kept as given.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.ExitCueEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class ExitCueEventImpl extends BaseTrackEvent<ExitCueEvent> implements ExitCueEvent {

    private final TextTrack track;
    private final TextTrackCue cue;

    public ExitCueEventImpl(EventType<ExitCueEvent> type, Date timestamp, TextTrack track, TextTrackCue cue) {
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
        // The text shows the cue and then the base class text, and ends in "} " with a trailing
        // space, for example texttrack.ExitCueEvent{cue=<cue text><base text>} .
        return "texttrack.ExitCueEvent{" + "cue=" + cue + super.toString() + "} ";
    }
}
