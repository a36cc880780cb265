/*
 * Text-track form of AbstractTrackListEvent for TrackListChangeEvent. It fixes the track type to
 * TextTrack and contributes only a labelled toString, while the single track field and getTrack
 * live in the parent.
 */
package com.valsafen.android.internal.event.track.texttrack.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.texttrack.list.TrackListChangeEvent;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class TrackListChangeEventImpl extends AbstractTrackListEvent<TrackListChangeEvent, TextTrack>
        implements TrackListChangeEvent {

    public TrackListChangeEventImpl(EventType<TrackListChangeEvent> type, Date timestamp, final TextTrack track) {
        super(type, timestamp, track);
    }

    @Override
    public String toString() {
        // Wraps the parent text, giving texttrack.list.TrackListChangeEvent{
        // TrackListEvent{track=<track><base> } }.
        return "texttrack.list.TrackListChangeEvent{ " + super.toString() + " }";
    }
}
