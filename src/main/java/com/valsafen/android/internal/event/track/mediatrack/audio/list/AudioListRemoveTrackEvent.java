/*
 * Event for an audio track removed from a track list. The type, timestamp and removed track go
 * unchanged to AbstractTrackListEvent. This class adds only a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.audio.list.RemoveTrackEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class AudioListRemoveTrackEvent
        extends AbstractTrackListEvent<RemoveTrackEvent, MediaTrack<AudioQuality>>
        implements RemoveTrackEvent {

    public AudioListRemoveTrackEvent(EventType<RemoveTrackEvent> type, Date timestamp, MediaTrack<AudioQuality> element) {
        super(type, timestamp, element);
    }


    @Override
    public String toString() {
        // Wraps the superclass text in the label and a brace. How the removed track appears
        // depends on the superclass.
        return "audio.list.RemoveTrackEvent{ " +
                super.toString() +
                " }";
    }
}
