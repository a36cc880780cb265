package com.valsafen.android.api.latency

/**
 * How far behind the live point a low-latency stream plays, in seconds, and how much the
 * playback rate may change to stay there.
 */
data class LatencyConfiguration @JvmOverloads constructor(
    val minimumOffset: Double,
    val maximumOffset: Double,
    val targetOffset: Double,
    val minimumPlaybackRate: Double = 0.92,
    val maximumPlaybackRate: Double = 1.08,
)
