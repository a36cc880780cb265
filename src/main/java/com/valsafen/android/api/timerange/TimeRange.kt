/*
 * Bounds of one span; 2.0 to 5.5 covers 3.5 seconds.
 */
package com.valsafen.android.api.timerange

/**
 * A span of media time, in seconds.
 */
interface TimeRange {
    val start: Double
    val end: Double
}
