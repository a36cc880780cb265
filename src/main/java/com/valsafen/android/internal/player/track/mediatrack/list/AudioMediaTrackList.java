/*
 * Holds audio tracks and turns each change to the list into a list event: adding or removing a
 * track first updates the list and then dispatches an add or remove event, so listeners already
 * see the new contents. With forwarding on, one shared listener is registered on each added track
 * and relays that track's change event as a list-change event naming the track.
 */
package com.valsafen.android.internal.player.track.mediatrack.list;

import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes;
import com.valsafen.android.api.event.track.mediatrack.audio.ChangeEvent;
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.MediaTrackList;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.internal.event.track.mediatrack.audio.list.AudioListAddTrackEvent;
import com.valsafen.android.internal.event.track.mediatrack.audio.list.AudioListRemoveTrackEvent;
import com.valsafen.android.internal.event.track.mediatrack.audio.list.AudioListTrackListChangeEvent;
import com.valsafen.android.internal.player.track.AbstractTrackList;

import java.util.Date;

public class AudioMediaTrackList
        extends AbstractTrackList<MediaTrack<AudioQuality>>
        implements MediaTrackList<AudioQuality> {

    private final EventListener<ChangeEvent> trackChangeForwarder;

    public AudioMediaTrackList() {
        this(true);
    }

    public AudioMediaTrackList(boolean forwardTrackChanges) {
        // A single lambda instance is kept so removeTrack detaches exactly the listener addTrack
        // attached; null switches forwarding off and the later null checks skip all listener work.
        this.trackChangeForwarder = forwardTrackChanges ? (event) -> trackListChange(event.getTrack()) : null;
    }

    public void trackListChange(MediaTrack<AudioQuality> track) {
        this.dispatchEventSync(new AudioListTrackListChangeEvent(AudioTrackListEventTypes.TRACKLISTCHANGE, new Date(), track));
    }

    @Override
    public void addTrack(MediaTrack<AudioQuality> track) {
        super.addTrack(track);
        if (trackChangeForwarder != null) {
            track.addEventListener(AudioTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new AudioListAddTrackEvent(AudioTrackListEventTypes.ADDTRACK, new Date(), track));
    }

    @Override
    public void removeTrack(MediaTrack<AudioQuality> track) {
        super.removeTrack(track);
        if (trackChangeForwarder != null) {
            // Detaching here stops a removed track's later changes from still raising list-change
            // events on this list.
            track.removeEventListener(AudioTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new AudioListRemoveTrackEvent(AudioTrackListEventTypes.REMOVETRACK, new Date(), track));
    }

}
