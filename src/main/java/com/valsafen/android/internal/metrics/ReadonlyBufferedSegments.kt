/*
 * A fixed pair of buffered segment counts, and InertMetrics, the metrics of a player that plays
 * nothing, built on it with every counter at zero. As a data class, two snapshots with equal
 * counts are equal.
 */
package com.valsafen.android.internal.metrics

import com.valsafen.android.api.metrics.BufferedSegments
import com.valsafen.android.api.metrics.Metrics

internal data class ReadonlyBufferedSegments(
    override val amountOfBufferedAudioSegments: Int,
    override val amountOfBufferedVideoSegments: Int,
) : BufferedSegments

/**
 * Metrics of a player that plays nothing: all zero.
 */
internal class InertMetrics : Metrics {
    override val bufferedSegments: BufferedSegments = ReadonlyBufferedSegments(0, 0)
    override val corruptedVideoFrames: Long = 0
    override val currentBandwidthEstimate: Double = 0.0
    override val droppedVideoFrames: Long = 0
    override val totalBytesLoaded: Long = 0
    override val totalVideoFrames: Long = 0
}
