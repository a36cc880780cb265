/*
 * Counts of buffered segments, kept apart for audio and video.
 */
package com.valsafen.android.api.metrics

/**
 * The number of media segments buffered ahead.
 */
interface BufferedSegments {
    val amountOfBufferedAudioSegments: Int
    val amountOfBufferedVideoSegments: Int
}
