/*
 * Binds the ExitEvent type to BaseTextTrackCueEvent. The constructor only forwards type, timestamp
 * and cue, so all state and behaviour sit in that base class.
 */
package com.valsafen.android.internal.event.track.texttrack.texttrackcue;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.texttrackcue.ExitEvent;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;

import java.util.Date;

public class ExitEventImpl extends BaseTextTrackCueEvent<ExitEvent> implements ExitEvent {

    public ExitEventImpl(EventType<ExitEvent> type, Date timestamp, TextTrackCue cue) {
        super(type, timestamp, cue);
    }
}
