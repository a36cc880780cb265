/*
 * Text-track form of AbstractTrackListEvent for RemoveTrackEvent. It fixes the track type to
 * TextTrack and adds only a labelled toString, while the track field and getTrack live in the
 * parent.
 */
package com.valsafen.android.internal.event.track.texttrack.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class RemoveTrackEventImpl extends AbstractTrackListEvent<RemoveTrackEvent, TextTrack> implements RemoveTrackEvent {

    public RemoveTrackEventImpl(EventType<RemoveTrackEvent> type, Date timestamp, final TextTrack track) {
        super(type, timestamp, track);
    }

    @Override
    public String toString() {
        // Wraps the parent text, giving texttrack.list.RemoveTrackEvent{
        // TrackListEvent{track=<track><base> } }.
        return "texttrack.list.RemoveTrackEvent{ " + super.toString() + " }";
    }
}
