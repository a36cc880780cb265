/*
 * Event for a video track removed from a track list. The type, timestamp and removed track go
 * unchanged to AbstractTrackListEvent. This class adds only a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.video.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.video.list.RemoveTrackEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class VideoListRemoveTrackEvent
        extends AbstractTrackListEvent<RemoveTrackEvent, MediaTrack<VideoQuality>>
        implements RemoveTrackEvent {

    public VideoListRemoveTrackEvent(EventType<RemoveTrackEvent> type, Date timestamp, MediaTrack<VideoQuality> element) {
        super(type, timestamp, element);
    }


    @Override
    public String toString() {
        // Wraps the superclass text in the label and a brace. How the removed track appears
        // depends on the superclass.
        return "video.list.RemoveTrackEvent{ " +
                super.toString() +
                " }";
    }
}
