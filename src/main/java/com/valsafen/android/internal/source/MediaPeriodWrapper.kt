/*
 * Wraps another MediaPeriod and passes its calls straight through, while also acting as that
 * period's callback. In prepare, the wrapper stores the caller's callback and hands itself to the
 * inner period. Preparation and continue-loading notifications therefore come back through the
 * wrapper and are passed on with the wrapper named as the source. Subclasses of this open class
 * can override single calls and keep the rest of the forwarding.
 */
package com.valsafen.android.internal.source

import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import java.io.IOException

internal open class MediaPeriodWrapper(val mediaPeriod: MediaPeriod) : MediaPeriod, MediaPeriod.Callback {
    /**
     * Set only by prepare. Both callback methods call checkNotNull on it, so they throw
     * IllegalStateException if the inner period reports before prepare has run.
     */
    private var callback: MediaPeriod.Callback? = null

    override fun getStreamKeys(trackSelections: List<ExoTrackSelection>): List<StreamKey> {
        return mediaPeriod.getStreamKeys(trackSelections)
    }

    override fun onPrepared(mediaPeriod: MediaPeriod) {
        // Reports this wrapper rather than the argument, so the listener sees the same period
        // object it prepared.
        checkNotNull(callback).onPrepared(this)
    }

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        this.callback = callback
        // Passing this instead of callback routes the inner period's notifications through
        // onPrepared and onContinueLoadingRequested.
        mediaPeriod.prepare(this, positionUs)
    }

    override fun onContinueLoadingRequested(source: MediaPeriod) {
        checkNotNull(callback).onContinueLoadingRequested(this)
    }

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        return mediaPeriod.continueLoading(loadingInfo)
    }

    override fun discardBuffer(
        positionUs: Long,
        toKeyframe: Boolean,
    ) {
        return mediaPeriod.discardBuffer(positionUs, toKeyframe)
    }

    override fun getAdjustedSeekPositionUs(
        positionUs: Long,
        seekParameters: SeekParameters,
    ): Long {
        return mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters)
    }

    override fun getBufferedPositionUs(): Long {
        return mediaPeriod.bufferedPositionUs
    }

    override fun getNextLoadPositionUs(): Long {
        return mediaPeriod.nextLoadPositionUs
    }

    override fun getTrackGroups(): TrackGroupArray {
        return mediaPeriod.trackGroups
    }

    override fun isLoading(): Boolean {
        return mediaPeriod.isLoading
    }

    @Throws(IOException::class)
    override fun maybeThrowPrepareError() {
        mediaPeriod.maybeThrowPrepareError()
    }

    override fun readDiscontinuity(): Long {
        return mediaPeriod.readDiscontinuity()
    }

    override fun reevaluateBuffer(positionUs: Long) {
        mediaPeriod.reevaluateBuffer(positionUs)
    }

    override fun seekToUs(positionUs: Long): Long {
        return mediaPeriod.seekToUs(positionUs)
    }

    override fun selectTracks(
        selections: Array<ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long,
    ): Long {
        // The inner period fills the streams and streamResetFlags arrays in place, so the caller's
        // arrays receive its results directly.
        return mediaPeriod.selectTracks(
            selections,
            mayRetainStreamFlags,
            streams,
            streamResetFlags,
            positionUs,
        )
    }
}
