/*
 * Passes period creation through to the wrapped source and remembers the period it returned most
 * recently, so a caller can read it right after createPeriod. The value is not cleared when a
 * period is released.
 */
package com.valsafen.android.internal.source

import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.Allocator

internal class LastPeriodTrackingMediaSource(mediaSource: MediaSource) :
    WrappingMediaSource(mediaSource) {
    var lastCreatedPeriod: MediaPeriod? = null
        private set

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod {
        val mediaPeriod = super.createPeriod(id, allocator, startPositionUs)
        lastCreatedPeriod = mediaPeriod
        return mediaPeriod
    }
}
