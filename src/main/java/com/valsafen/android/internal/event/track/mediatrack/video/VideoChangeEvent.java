/*
 * Event announcing that the video track changed. Its type is fixed to VideoTrackEventTypes.CHANGE,
 * so callers give only a timestamp and the track. getTrack and toString return and print that
 * track.
 */
package com.valsafen.android.internal.event.track.mediatrack.video;

import com.valsafen.android.api.event.track.mediatrack.video.ChangeEvent;
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class VideoChangeEvent
        extends BaseTrackEvent<ChangeEvent>
        implements ChangeEvent {

    /**
     * Set once in the constructor and never reassigned. A null track is stored as given and prints
     * as "track=null".
     */
    private final MediaTrack<VideoQuality> track;

    public VideoChangeEvent(Date timestamp, MediaTrack<VideoQuality> track) {
        super(VideoTrackEventTypes.CHANGE, timestamp);
        this.track = track;
    }

    @Override
    public MediaTrack<VideoQuality> getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // The superclass text follows the track with no separator between them.
        return "video.ChangeEvent{" +
                "track=" + getTrack() +
                super.toString() +
                " }";
    }
}
