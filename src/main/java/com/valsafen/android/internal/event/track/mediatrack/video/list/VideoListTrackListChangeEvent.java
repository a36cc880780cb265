/*
 * Event for a change to the video track list. It hands the type, timestamp and a track unchanged
 * to AbstractTrackListEvent. Its only addition is a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.video.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.video.list.TrackListChangeEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class VideoListTrackListChangeEvent
        extends AbstractTrackListEvent<TrackListChangeEvent, MediaTrack<VideoQuality>>
        implements TrackListChangeEvent {


    /**
     * The track argument is named handler here. It fills the same superclass slot that the add and
     * remove events fill with their track.
     */
    public VideoListTrackListChangeEvent(EventType<TrackListChangeEvent> type, Date timestamp, MediaTrack<VideoQuality> handler) {
        super(type, timestamp, handler);
    }

    @Override
    public String toString() {
        return "video.list.TrackListChangeEvent{ " +
                super.toString() +
                " }";
    }
}
