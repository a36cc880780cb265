/*
 * Read-only playback counters: frame counts as Long, total bytes loaded, a bandwidth estimate and
 * the buffered segment counts.
 */
package com.valsafen.android.api.metrics

/**
 * Playback metrics of a player.
 */
interface Metrics {
    val bufferedSegments: BufferedSegments
    val corruptedVideoFrames: Long
    /** The estimated bandwidth, in bits per second. */
    val currentBandwidthEstimate: Double
    val droppedVideoFrames: Long
    val totalBytesLoaded: Long
    val totalVideoFrames: Long
}
