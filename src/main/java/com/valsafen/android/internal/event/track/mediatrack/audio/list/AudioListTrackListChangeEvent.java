/*
 * Event for a change to the audio track list. It hands the type, timestamp and a track unchanged
 * to AbstractTrackListEvent. Its only addition is a fixed label in toString.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio.list;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.audio.list.TrackListChangeEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.internal.event.track.tracklist.AbstractTrackListEvent;

import java.util.Date;

public class AudioListTrackListChangeEvent
        extends AbstractTrackListEvent<TrackListChangeEvent, MediaTrack<AudioQuality>>
        implements TrackListChangeEvent {

    /**
     * The track argument is named handler here. It fills the same superclass slot that the add and
     * remove events fill with their track.
     */
    public AudioListTrackListChangeEvent(EventType<TrackListChangeEvent> type, Date timestamp, MediaTrack<AudioQuality> handler) {
        super(type, timestamp, handler);
    }

    @Override
    public String toString() {
        return "audio.list.TrackListChangeEvent{ " +
                super.toString() +
                " }";
    }
}
