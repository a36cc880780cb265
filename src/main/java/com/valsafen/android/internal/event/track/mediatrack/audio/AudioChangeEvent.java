/*
 * Event announcing that the audio track changed. Its type is fixed to AudioTrackEventTypes.CHANGE,
 * so callers give only a timestamp and the track. getTrack and toString return and print that
 * track.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio;

import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes;
import com.valsafen.android.api.event.track.mediatrack.audio.ChangeEvent;
import com.valsafen.android.api.player.track.mediatrack.MediaTrack;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

public class AudioChangeEvent
        extends BaseTrackEvent<ChangeEvent>
        implements ChangeEvent {

    /**
     * Set once in the constructor and never reassigned. A null track is stored as given and prints
     * as "track=null".
     */
    private final MediaTrack<AudioQuality> track;

    public AudioChangeEvent(Date timestamp, MediaTrack<AudioQuality> track) {
        super(AudioTrackEventTypes.CHANGE, timestamp);
        this.track = track;
    }

    @Override
    public MediaTrack<AudioQuality> getTrack() {
        return track;
    }

    @Override
    public String toString() {
        // The superclass text follows the track with no separator between them.
        return "audio.ChangeEvent{" +
                "track=" + getTrack() +
                super.toString() +
                " }";
    }
}
