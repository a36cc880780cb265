/*
 * Event for an audio track added to a track list. It passes the type, timestamp and added track
 * unchanged to AbstractTrackListEvent. Its only addition is a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class AudioListAddTrackEvent
        extends AbstractTrackListEvent<AddTrackEvent, MediaTrack<AudioQuality>>
        implements AddTrackEvent {

    public AudioListAddTrackEvent(EventType<AddTrackEvent> type, Date timestamp, MediaTrack<AudioQuality> element) {
        super(type, timestamp, element);
    }

    @Override
    public String toString() {
        // Wraps the superclass text between the label and a closing brace. The added track appears
        // only as the superclass renders it.
        return "audio.list.AddTrackEvent{ " +
                super.toString() +
                " }";
    }
}
