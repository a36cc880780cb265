/*
 * Event carrying the list of target video qualities. MediaTrackQualitiesChangedEvent stores the
 * list and reports its first entry as the active quality. toString prints the whole list.
 */
package com.valsafen.android.internal.event.track.mediatrack.video;

import android.text.TextUtils;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.video.TargetQualityChangedEvent;
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList;
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality;
import com.valsafen.android.internal.event.track.mediatrack.MediaTrackQualitiesChangedEvent;

import java.util.Date;

public class VideoTargetQualityChangedEvent
        extends MediaTrackQualitiesChangedEvent<VideoQuality, TargetQualityChangedEvent>
        implements TargetQualityChangedEvent {

    public VideoTargetQualityChangedEvent(EventType<TargetQualityChangedEvent> type, Date timestamp, QualityList<VideoQuality> qualityList) {
        super(type, timestamp, qualityList);
    }

    @Override
    public String toString() {
        // Joins the string form of each quality with commas. For example, two qualities A and B
        // print as "qualities=A,B", and an empty list prints "qualities=" alone. The superclass
        // text follows with no separator.
        return "video.TargetQualityChangedEvent{" +
                "qualities=" + TextUtils.join(",", qualities) +
                super.toString() +
                " }";
    }
}
