/*
 * Text-track form of AbstractTrackListEvent for AddTrackEvent. It fixes the track type to
 * TextTrack and adds only a labelled toString, while track storage and getTrack come from the
 * parent.
 */
package com.valsafen.android.internal.event.track.texttrack.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class AddTrackEventImpl extends AbstractTrackListEvent<AddTrackEvent, TextTrack> implements AddTrackEvent {

    public AddTrackEventImpl(EventType<AddTrackEvent> type, Date timestamp, final TextTrack track) {
        super(type, timestamp, track);
    }

    @Override
    public String toString() {
        // Wraps the parent text, giving texttrack.list.AddTrackEvent{
        // TrackListEvent{track=<track><base> } }.
        return "texttrack.list.AddTrackEvent{ " + super.toString() + " }";
    }
}
