/*
 * Supplies a media source whose timeline holds one period of zero duration and whose periods carry
 * no tracks. Preparing publishes a SinglePeriodTimeline built from the current mediaItem, and each
 * createPeriod returns a new EmptyMediaPeriod. Release and error checks do nothing.
 * updateMediaItem replaces the item in place, which is why mediaItem is a var.
 */
package com.valsafen.android.internal.source

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * A [media source][MediaSource] that only exposes a single period without any media.
 */
class SinglePeriodMediaSource(private var mediaItem: MediaItem) : BaseMediaSource() {

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        // The flags mark the timeline as seekable, not dynamic and without live configuration,
        // with no manifest. The item is taken at this moment, so a later updateMediaItem shows in
        // getMediaItem but not in a timeline already published.
        refreshSourceInfo(
            SinglePeriodTimeline(
                TIMELINE_PERIOD_DURATION_US,
                true,
                false,
                false,
                null,
                mediaItem,
            )
        )
    }

    override fun maybeThrowSourceInfoRefreshError() = Unit

    override fun createPeriod(
        id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long
    ): MediaPeriod = EmptyMediaPeriod()

    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit

    override fun releaseSourceInternal() = Unit

    override fun updateMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    /**
     * Any replacement item is accepted.
     */
    override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean = true

    class EmptyMediaPeriod : MediaPeriod {

        /**
         * Reports preparation synchronously from inside prepare, since there is nothing to load.
         */
        override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
            callback.onPrepared(this)
        }

        override fun maybeThrowPrepareError() = Unit

        override fun getTrackGroups(): TrackGroupArray = TrackGroupArray.EMPTY

        override fun selectTracks(
            selections: Array<ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long {
            // Only clears streams whose selection was dropped or may not be retained; no new
            // stream is ever created, and 0 is returned as the start position.
            selections.forEachIndexed { index, exoTrackSelection ->
                if (streams[index] != null && (exoTrackSelection == null || !mayRetainStreamFlags[index])) {
                    streams[index] = null
                }
            }
            return 0L
        }

        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = Unit

        override fun reevaluateBuffer(positionUs: Long) = Unit

        override fun readDiscontinuity(): Long = C.TIME_UNSET

        override fun getBufferedPositionUs(): Long = C.TIME_END_OF_SOURCE

        /**
         * Seeks and seek adjustments always land on 0, matching the zero-length period.
         */
        override fun seekToUs(positionUs: Long): Long = 0L

        override fun getAdjustedSeekPositionUs(
            positionUs: Long,
            seekParameters: SeekParameters,
        ): Long = 0L

        override fun getNextLoadPositionUs(): Long = C.TIME_END_OF_SOURCE

        override fun isLoading(): Boolean = false

        override fun continueLoading(loadingInfo: LoadingInfo): Boolean = false
    }

    companion object {
        private const val TIMELINE_PERIOD_DURATION_US: Long = 0L
    }
}
