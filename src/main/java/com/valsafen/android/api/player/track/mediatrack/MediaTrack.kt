/*
 * Extends Track with the active, available and target qualities of kind Q, plus an enabled flag;
 * targets can be set either as a list or as one quality.
 */
package com.valsafen.android.api.player.track.mediatrack

import com.valsafen.android.api.player.track.Track
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList

/**
 * An audio or video track, with its qualities.
 */
interface MediaTrack<Q : Quality> : Track {
    val activeQuality: Q?
    val qualities: QualityList<Q>
    val targetQualities: QualityList<Q>
    val targetQuality: Q?
    var isEnabled: Boolean

    fun setTargetQualities(targetQualities: List<Q>?)

    /**
     * Takes any Quality, not only Q, and accepts null.
     */
    fun setTargetQuality(quality: Quality?)
}
