/*
 * Holds video tracks and reports every change to the list as an event: adding or removing updates
 * the stored list before the add or remove event is dispatched, so handlers observe the updated
 * contents. When forwarding is enabled, the same listener is attached to each added track and
 * re-dispatches that track's change event as a list-change event for it.
 */
package com.valsafen.android.internal.player.track.mediatrack.list;

import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.track.mediatrack.video.ChangeEvent;
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes;
import com.valsafen.android.api.event.track.mediatrack.video.list.VideoTrackListEventTypes;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.MediaTrackList;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.mediatrack.video.list.VideoListAddTrackEvent;
import com.valsafen.android.internal.event.track.mediatrack.video.list.VideoListRemoveTrackEvent;
import com.valsafen.android.internal.event.track.mediatrack.video.list.VideoListTrackListChangeEvent;
import com.valsafen.android.internal.player.track.AbstractTrackList;

import java.util.Date;

public class VideoMediaTrackList
        extends AbstractTrackList<MediaTrack<VideoQuality>>
        implements MediaTrackList<VideoQuality> {

    private final EventListener<ChangeEvent> trackChangeForwarder;

    public VideoMediaTrackList() {
        this(true);
    }

    public VideoMediaTrackList(boolean forwardTrackChanges) {
        // Keeping one lambda instance lets removeTrack detach the very listener addTrack
        // registered; a null value disables forwarding and makes the later null checks skip
        // attaching and detaching.
        this.trackChangeForwarder = forwardTrackChanges ? (event) -> trackListChange(event.getTrack()) : null;
    }

    public void trackListChange(MediaTrack<VideoQuality> track) {
        this.dispatchEventSync(new VideoListTrackListChangeEvent(VideoTrackListEventTypes.TRACKLISTCHANGE, new Date(), track));
    }

    @Override
    public void addTrack(MediaTrack<VideoQuality> track) {
        super.addTrack(track);
        if (trackChangeForwarder != null) {
            track.addEventListener(VideoTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new VideoListAddTrackEvent(VideoTrackListEventTypes.ADDTRACK, new Date(), track));
    }

    @Override
    public void removeTrack(MediaTrack<VideoQuality> track) {
        super.removeTrack(track);
        if (trackChangeForwarder != null) {
            // Without this detach, changes on a track already removed would keep producing
            // list-change events here.
            track.removeEventListener(VideoTrackEventTypes.CHANGE, trackChangeForwarder);
        }
        this.dispatchEventSync(new VideoListRemoveTrackEvent(VideoTrackListEventTypes.REMOVETRACK, new Date(), track));
    }

}
