/*
 * Keeps one quality of type Q and hands type and timestamp to BaseTrackEvent; subclasses fix Q and
 * E and can read the protected field directly. The type parameter is raw, so it is not checked
 * against E.
 */
package com.valsafen.android.internal.event.track.mediatrack.audio;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.player.track.mediatrack.quality.Quality;
import com.valsafen.android.internal.event.track.BaseTrackEvent;

import java.util.Date;

/**
 * Base of the media track events that carry one quality, which may be null.
 */
public abstract class MediaTrackActiveQualityEvent<Q extends Quality, E extends Event<E>> extends BaseTrackEvent<E> {

    protected final Q quality;

    public MediaTrackActiveQualityEvent(EventType type, Date timestamp, Q quality) {
        super(type, timestamp);
        this.quality = quality;
    }

    public Q getQuality() {
        return quality;
    }
}
