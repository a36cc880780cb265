/*
 * Binds the EnterEvent type to BaseTextTrackCueEvent. The constructor only forwards type,
 * timestamp and cue, so all state and behaviour sit in that base class.
 */
package com.valsafen.android.internal.event.track.texttrack.texttrackcue;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.texttrackcue.EnterEvent;
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue;

import java.util.Date;

public class EnterEventImpl extends BaseTextTrackCueEvent<EnterEvent> implements EnterEvent {

    public EnterEventImpl(EventType<EnterEvent> type, Date timestamp, TextTrackCue cue) {
        super(type, timestamp, cue);
    }
}
