/*
 * Event carrying the list of target audio qualities. MediaTrackQualitiesChangedEvent keeps the
 * list and reports its first entry as the active quality. toString prints every entry of the list,
 * not just that first one.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio;

import android.text.TextUtils;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.audio.TargetQualityChangedEvent;
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality;
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList;
import com.valsafen.android.internal.event.track.mediatrack.MediaTrackQualitiesChangedEvent;

import java.util.Date;

public class AudioTargetQualityChangedEvent
        extends MediaTrackQualitiesChangedEvent<AudioQuality, TargetQualityChangedEvent>
        implements TargetQualityChangedEvent {

    public AudioTargetQualityChangedEvent(EventType<TargetQualityChangedEvent> type, Date timestamp,
                                          QualityList<AudioQuality> qualityList) {
        super(type, timestamp, qualityList);
    }

    @Override
    public String toString() {
        // Joins the string form of each quality with commas. For example, qualities A and B print
        // as "qualities=A,B", and an empty list prints "qualities=" with nothing after it. The
        // superclass text follows with no separator.
        return "audio.TargetQualityChangedEvent{" +
                "qualities=" + TextUtils.join(",", qualities) +
                super.toString() +
                " }";
    }
}
