/*
 * Shared shape of the audio and video target quality events: Q fixes the quality kind and E the
 * event's own type.
 */
package com.valsafen.android.api.event.track.mediatrack

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList

/**
 * The target qualities of a media track changed.
 */
interface AbstractTargetQualityChangedEvent<Q : Quality, E> : TrackEvent<E> {
    /**
     * The target qualities, all of kind Q.
     */
    val qualities: QualityList<Q>
}
