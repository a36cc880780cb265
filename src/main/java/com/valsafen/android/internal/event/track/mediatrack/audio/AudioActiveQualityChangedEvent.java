/*
 * Event reporting one active audio quality. The type, timestamp and quality all go straight to
 * MediaTrackActiveQualityEvent, and this class adds only its own text form.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.audio.ActiveQualityChangedEvent;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;

import java.util.Date;

public class AudioActiveQualityChangedEvent
        extends MediaTrackActiveQualityEvent<AudioQuality, ActiveQualityChangedEvent>
        implements ActiveQualityChangedEvent {

    public AudioActiveQualityChangedEvent(EventType<ActiveQualityChangedEvent> type, Date timestamp,
                                          AudioQuality quality) {
        super(type, timestamp, quality);
    }

    @Override
    public String toString() {
        return "audio.ActiveQualityChangedEvent{" +
                "quality=" + getQuality() +
                super.toString() +
                " }";
    }
}
