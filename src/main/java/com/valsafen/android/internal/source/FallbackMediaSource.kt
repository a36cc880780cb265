/*
 * Wraps a media source so that a period whose preparation fails is treated as prepared instead of
 * failing. createPeriod wraps each inner period in a FallbackMediaPeriod, and releasePeriod
 * unwraps it before handing it back to the inner source. The first exception from
 * maybeThrowPrepareError sets prepareErrored and reports the period as prepared. From then on the
 * listed overrides stop delegating and answer as an empty, fully buffered period whose only track
 * group, if any, is built from fallbackFormat.
 */
package com.valsafen.android.internal.source

import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.EmptySampleStream
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import com.valsafen.android.internal.util.Logger2

@OptIn(UnstableApi::class)
class FallbackMediaSource(mediaSource: MediaSource, private val fallbackFormat: Format?) :
    WrappingMediaSource(mediaSource) {

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod {
        val mediaPeriod = super.createPeriod(id, allocator, startPositionUs)
        return FallbackMediaPeriod(mediaPeriod)
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // The cast holds only for periods this source created; any other MediaPeriod throws
        // ClassCastException here.
        val fallbackMediaPeriod = mediaPeriod as FallbackMediaPeriod
        return super.releasePeriod(fallbackMediaPeriod.mediaPeriod)
    }

    internal inner class FallbackMediaPeriod(mediaPeriod: MediaPeriod) :
        MediaPeriodWrapper(mediaPeriod) {
        /**
         * Built on first access, which only happens in the error branch of getTrackGroups, so a
         * period that prepared normally never builds it.
         */
        private val fallbackTrackGroups: TrackGroupArray by lazy {
            createFallbackTrackGroups(this@FallbackMediaSource)
        }
        /**
         * Set at most once and never cleared; it switches the overrides below from delegating to
         * fixed fallback answers.
         */
        private var prepareErrored: Boolean = false

        override fun maybeThrowPrepareError() {
            try {
                super.maybeThrowPrepareError()
            } catch (e: Exception) {
                // Only the first failure is logged and reported; any later exception reaching this
                // catch is swallowed without a log.
                if (!prepareErrored) {
                    if (Logger2.isTagEnabled("THEO_Media3")) {
                        Log.w("THEO_Media3", "Suppressing preparation error", e)
                        Logger2.dispatchLog(Log.WARN, "THEO_Media3", "Suppressing preparation error")
                    }
                    prepareErrored = true
                    // Reports the period as prepared despite the error, so later calls are
                    // answered through the fallback branches below.
                    onPrepared(this)
                }
            }
        }

        override fun getTrackGroups(): TrackGroupArray = if (!prepareErrored) {
            super.getTrackGroups()
        } else {
            fallbackTrackGroups
        }

        override fun selectTracks(
            selections: Array<ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long = if (!prepareErrored) {
            super.selectTracks(
                selections,
                mayRetainStreamFlags,
                streams,
                streamResetFlags,
                positionUs
            )
        } else {
            // Discard previously selected streams
            selections.forEachIndexed { index, exoTrackSelection ->
                if (streams[index] != null && (exoTrackSelection == null || !mayRetainStreamFlags[index])) {
                    streams[index] = null
                }
            }
            // Each slot that has a selection but no stream gets a stream without samples, and its
            // reset flag is set. Example: selections [a, null], streams [old0, old1], retain flags
            // [false, true] end as streams [empty, null] with only reset flag 0 set.
            selections.forEachIndexed { index, exoTrackSelection ->
                if (streams[index] == null && exoTrackSelection != null) {
                    streams[index] = EmptySampleStream()
                    streamResetFlags[index] = true
                }
            }
            positionUs
        }

        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
            if (!prepareErrored) {
                super.discardBuffer(positionUs, toKeyframe)
            }
        }

        override fun reevaluateBuffer(positionUs: Long) {
            if (!prepareErrored) {
                super.reevaluateBuffer(positionUs)
            }
        }

        override fun readDiscontinuity(): Long = if (!prepareErrored) {
            super.readDiscontinuity()
        } else {
            // TIME_UNSET reports that there is no pending discontinuity.
            C.TIME_UNSET
        }

        override fun getBufferedPositionUs(): Long = if (!prepareErrored) {
            super.getBufferedPositionUs()
        } else {
            // End of source here and in getNextLoadPositionUs reports that nothing remains to be
            // buffered or loaded.
            C.TIME_END_OF_SOURCE
        }

        override fun seekToUs(positionUs: Long): Long = if (!prepareErrored) {
            super.seekToUs(positionUs)
        } else {
            positionUs
        }

        override fun getAdjustedSeekPositionUs(
            positionUs: Long,
            seekParameters: SeekParameters,
        ): Long = if (!prepareErrored) {
            super.getAdjustedSeekPositionUs(positionUs, seekParameters)
        } else {
            positionUs
        }

        override fun getNextLoadPositionUs(): Long = if (!prepareErrored) {
            super.getNextLoadPositionUs()
        } else {
            C.TIME_END_OF_SOURCE
        }

        override fun continueLoading(loadingInfo: LoadingInfo): Boolean = if (!prepareErrored) {
            super.continueLoading(loadingInfo)
        } else {
            // The failed period never loads, so continueLoading and isLoading both answer false.
            false
        }

        override fun isLoading(): Boolean = if (!prepareErrored) {
            super.isLoading()
        } else {
            false
        }
    }

    /**
     * Reads fallbackFormat from the given source; a null format yields an empty group array, so
     * after a failure the period exposes no tracks.
     */
    private fun createFallbackTrackGroups(fallbackMediaSource: FallbackMediaSource) =
        if (fallbackMediaSource.fallbackFormat != null) {
            TrackGroupArray(TrackGroup(fallbackMediaSource.fallbackFormat))
        } else {
            TrackGroupArray.EMPTY
        }
}
