/*
 * Event for a video track added to a track list. It passes the type, timestamp and added track
 * unchanged to AbstractTrackListEvent. Its only addition is a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.video.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.video.list.AddTrackEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class VideoListAddTrackEvent
        extends AbstractTrackListEvent<AddTrackEvent, MediaTrack<VideoQuality>>
        implements AddTrackEvent {

    public VideoListAddTrackEvent(EventType<AddTrackEvent> type, Date timestamp, MediaTrack<VideoQuality> element) {
        super(type, timestamp, element);
    }

    @Override
    public String toString() {
        // Wraps the superclass text between the label and a closing brace. The added track appears
        // only as the superclass renders it.
        return "video.list.AddTrackEvent{ " +
                super.toString() +
                " }";
    }
}
