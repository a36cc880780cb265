/*
 * Gathers playback metrics from an ExoPlayer by registering itself as analytics listener and video
 * frame metadata listener on construction. Bandwidth callbacks add to a running byte total and
 * keep the latest bitrate. Dropped-frame callbacks add to a dropped count, and each frame about to
 * be rendered increments a frame total. destroy must be called to unregister both listeners, while
 * reset zeroes the counters but keeps them registered. Buffered segments and corrupted frames
 * always report zero.
 */
package com.valsafen.android.internal.metrics

import android.media.MediaFormat

import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

import com.valsafen.android.api.metrics.BufferedSegments
import com.valsafen.android.api.metrics.Metrics

internal class ExoPlayerMetrics(
    private val exoplayer: ExoPlayer,
) : Metrics, AnalyticsListener, VideoFrameMetadataListener {

    override val bufferedSegments: BufferedSegments
        get() = ReadonlyBufferedSegments(0, 0)

    override val corruptedVideoFrames: Long
        get() = 0

    private var bitrateEstimate: Long = 0
    /**
     * Latest bitrate estimate in bits per second, exposed as a Double; it stays 0 until the first
     * estimate arrives or after reset.
     */
    override val currentBandwidthEstimate
        get() = bitrateEstimate.toDouble()

    override var droppedVideoFrames: Long = 0
        private set

    override var totalBytesLoaded: Long = 0
        private set

    override var totalVideoFrames: Long = 0
        private set

    init {
        exoplayer.addAnalyticsListener(this)
        exoplayer.setVideoFrameMetadataListener(this)
    }

    internal fun destroy() {
        exoplayer.removeAnalyticsListener(this)
        exoplayer.clearVideoFrameMetadataListener(this)

    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // The qualified names are needed because the parameters shadow the properties. Each
        // callback reports bytes loaded since the previous estimate, so they are summed: 2000 then
        // 3000 bytes gives 5000.
        this@ExoPlayerMetrics.totalBytesLoaded += totalBytesLoaded
        this@ExoPlayerMetrics.bitrateEstimate = bitrateEstimate
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        this@ExoPlayerMetrics.droppedVideoFrames += droppedFrames
    }

    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        this@ExoPlayerMetrics.totalVideoFrames++
    }

    internal fun reset(){
        bitrateEstimate = 0
        droppedVideoFrames = 0
        totalVideoFrames = 0
        totalBytesLoaded = 0
    }
}
