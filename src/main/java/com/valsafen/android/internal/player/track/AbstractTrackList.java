/*
 * Keeps an ordered list of tracks of one kind and exposes it through the TrackList read methods,
 * while subclasses override add and remove to attach listeners and raise list events. Reads and
 * iteration work on a snapshot, so they can run while the list changes.
 */
package com.valsafen.android.internal.player.track;

import com.valsafen.android.api.event.track.tracklist.TrackListEvent;
import com.valsafen.android.api.player.track.Track;
import com.valsafen.android.api.player.track.TrackList;
import com.valsafen.android.internal.event.DefaultEventDispatcher;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractTrackList<T extends Track>
        extends DefaultEventDispatcher<TrackListEvent<?, ?>>
        implements TrackList<T> {

    /**
     * Copy-on-write storage, so each iterator sees the list as it was when created.
     */
    private final CopyOnWriteArrayList<T> trackList = new CopyOnWriteArrayList<>();

    /**
     * @internal
     */
    public void addTrack(T track) {
        this.trackList.add(track);
    }

    /**
     * @internal
     */
    public void clear() {
        // Walks a snapshot, so removing inside the loop is allowed, and calling the overridable
        // removeTrack lets a subclass fire one remove event per track.
        for (T track : trackList) {
            removeTrack(track);
        }
    }

    /**
     * @internal
     */
    public boolean containsTrack(T track) {
        return trackList.contains(track);
    }

    @Override
    public Iterator<T> iterator() {
        return trackList.iterator();
    }

    @Override
    public int length() {
        return trackList.size();
    }

    /**
     * @internal
     */
    public void removeTrack(T track) {
        this.trackList.remove(track);
    }

    @Override
    public T getItem(int index) {
        return trackList.get(index);
    }

}
