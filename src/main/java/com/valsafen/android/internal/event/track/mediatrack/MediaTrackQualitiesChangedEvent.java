/*
 * Event that carries a list of qualities and also reports one of them as the active quality. The
 * constructor gives the first entry of the list to MediaTrackActiveQualityEvent as the active
 * quality and keeps the whole list for getQualities and for subclass toString methods.
 */
package com.valsafen.android.internal.event.track.mediatrack;

import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.event.track.mediatrack.AbstractTargetQualityChangedEvent;
import com.valsafen.android.api.player.track.mediatrack.quality.Quality;
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList;
import com.valsafen.android.internal.event.track.mediatrack.audio.MediaTrackActiveQualityEvent;

import java.util.Date;

public class MediaTrackQualitiesChangedEvent<Q extends Quality, E extends AbstractTargetQualityChangedEvent<Q, E>>
        extends MediaTrackActiveQualityEvent<Q, E>
        implements AbstractTargetQualityChangedEvent<Q, E> {

    /**
     * Holds the same list object the caller passed in. Subclasses read it directly.
     */
    protected QualityList<Q> qualities;

    /**
     * The list must not be null, because length() is called on it. An empty list gives a null
     * active quality. The cast to Q is unchecked because the parameter is a raw QualityList.
     */
    public MediaTrackQualitiesChangedEvent(EventType type, Date timestamp, QualityList qualityList) {
        // The first quality of the list is reported as the active quality.
        super(type, timestamp, qualityList.length() > 0 ? (Q) qualityList.getItem(0) : null);
        this.qualities = qualityList;
    }

    @Override
    public QualityList<Q> getQualities() {
        return qualities;
    }
}
