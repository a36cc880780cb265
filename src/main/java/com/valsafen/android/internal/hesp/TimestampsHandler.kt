/*
 * A single callback: all three times arrive together in one call as Kotlin Durations.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration

/**
 * Takes the times of a `timestamps:v2` emsg: the sample's media time, the wall-clock time of its
 * ingest and the wall-clock offset.
 */
interface TimestampsHandler {
    fun handleTimestamps(dts: Duration, ingest: Duration, engineLatency: Duration)
}
