/*
 * Pairs a server time with a local time, both held as Durations.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration

data class ReferenceTimes (
    val serverTime: Duration,
    val localTime: Duration
)
