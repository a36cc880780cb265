package com.valsafen.android.internal.player.track.texttrack

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that forwards to [collector] every value that differs from [nextChangeTime].
 */
class ChangeTimeFilterCollector(
    private val collector: FlowCollector<Duration>,
    private val nextChangeTime: Duration,
) : FlowCollector<Duration> {
    /**
     * Values equal to nextChangeTime are dropped, so a flow that repeats its current value does
     * not wake the waiter.
     */
    override suspend fun emit(value: Duration) {
        if (value != nextChangeTime) {
            collector.emit(value)
        }
    }
}
