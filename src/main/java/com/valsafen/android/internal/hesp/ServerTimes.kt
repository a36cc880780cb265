/*
 * Result of one clock-sync request: local start time, round-trip duration and the time reported by
 * the server.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration

internal data class ServerTimes (
    val now: Duration,
    val rtt: Duration,
    val timeOnTimeSource: Duration,
)
