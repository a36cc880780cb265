/*
 * Pairs a text track with one of its cues for an EnterCueEvent. The constructor forwards type and
 * timestamp to BaseTrackEvent and stores track and cue in final fields, which getTrack and getCue
 * return unchanged. Null arguments are kept as given.
 */
package com.valsafen.android.internal.event.track.texttrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class EnterCueEventImpl extends BaseTrackEvent<EnterCueEvent> implements EnterCueEvent {

    private final TextTrack track;
    private final TextTrackCue cue;

    public EnterCueEventImpl(EventType<EnterCueEvent> type, Date timestamp, TextTrack track, TextTrackCue cue) {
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
        // Unlike the add and remove events, the text shows the cue rather than the track, followed
        // by the base class text.
        return "texttrack.EnterCueEvent{" + "cue=" + cue + super.toString() + " }";
    }
}
