/*
 * Holds text tracks and raises a list event for each add or remove, always after the stored list
 * is updated so handlers see the new contents. With forwarding on, one shared listener attached to
 * every added track turns that track's change event into a list-change event naming it.
 */
package com.valsafen.android.internal.player.track.texttrack.list;

import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.track.texttrack.ChangeEvent;
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes;
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes;
import com.valsafen.android.api.player.track.texttrack.TextTrack;
import com.valsafen.android.api.player.track.texttrack.TextTrackList;
import com.valsafen.android.internal.event.track.texttrack.list.AddTrackEventImpl;
import com.valsafen.android.internal.event.track.texttrack.list.RemoveTrackEventImpl;
import com.valsafen.android.internal.event.track.texttrack.list.TrackListChangeEventImpl;
import com.valsafen.android.internal.player.track.AbstractTrackList;

import java.util.Date;

public class TextTrackListImpl extends AbstractTrackList<TextTrack> implements TextTrackList {

    private final EventListener<ChangeEvent> trackChangeForwarder;

    public TextTrackListImpl() {
        this(true);
    }

    public TextTrackListImpl(boolean forwardTrackChange) {
        // One lambda instance is stored so removal detaches the same listener that was attached;
        // null disables forwarding and the later null checks then skip the listener calls.
        this.trackChangeForwarder = forwardTrackChange ? (event) -> trackListChange(event.getTrack()) : null;
    }

    public void trackListChange(TextTrack track) {
        this.dispatchEventSync(new TrackListChangeEventImpl(TextTrackListEventTypes.TRACKLISTCHANGE, new Date(), track));
    }

    @Override
    public void addTrack(TextTrack track) {
        super.addTrack(track);
        if (trackChangeForwarder != null) {
            track.addEventListener(TextTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new AddTrackEventImpl(TextTrackListEventTypes.ADDTRACK, new Date(), track));
    }

    @Override
    public void removeTrack(TextTrack track) {
        super.removeTrack(track);
        if (trackChangeForwarder != null) {
            // Detaching keeps a removed track's later changes from raising list-change events on
            // this list.
            track.removeEventListener(TextTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new RemoveTrackEventImpl(TextTrackListEventTypes.REMOVETRACK, new Date(), track));
    }

}
