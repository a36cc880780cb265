/*
 * Shared base for track-list events. It adds to BaseEvent a single final track typed by T, so each
 * subclass fixes its event type E and its track type and inherits getTrack and toString.
 */
package com.valsafen.android.internal.event.track.tracklist;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.tracklist.TrackListEvent;
import com.valsafen.android.api.player.track.Track;
import com.valsafen.android.internal.event.BaseEvent;

import java.util.Date;

public abstract class AbstractTrackListEvent<E extends Event<E>, T extends Track> extends BaseEvent<E>
        implements TrackListEvent<E, T> {

    private final T track;

    public AbstractTrackListEvent(final EventType<E> type, final Date timestamp, final T track) {
        super(type, timestamp);
        this.track = track;
    }

    @Override
    public T getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // Subclass toString methods wrap this output in their own label, so their text nests two
        // braces deep around the track and base event text.
        return "TrackListEvent{" + "track=" + track + super.toString() + " }";
    }
}
