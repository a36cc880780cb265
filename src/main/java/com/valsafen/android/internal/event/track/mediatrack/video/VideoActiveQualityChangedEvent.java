/*
 * Event reporting one active video quality. The type, timestamp and quality go unchanged to
 * MediaTrackActiveQualityEvent, and this class adds only its text form.
 */
package com.valsafen.android.internal.event.track.mediatrack.video;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.video.ActiveQualityChangedEvent;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.mediatrack.audio.MediaTrackActiveQualityEvent;

import java.util.Date;

public class VideoActiveQualityChangedEvent
        extends MediaTrackActiveQualityEvent<VideoQuality, ActiveQualityChangedEvent>
        implements ActiveQualityChangedEvent {

    public VideoActiveQualityChangedEvent(EventType<ActiveQualityChangedEvent> type, Date timestamp,
                                          VideoQuality quality) {
        super(type, timestamp, quality);
    }

    @Override
    public String toString() {
        return "video.ActiveQualityChangedEvent{" +
                "quality=" + quality +
                super.toString() +
                " }";
    }
}
