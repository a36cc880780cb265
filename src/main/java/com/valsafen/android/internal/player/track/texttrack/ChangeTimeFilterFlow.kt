package com.valsafen.android.internal.player.track.texttrack

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that filters out its values that are equal to a given [nextChangeTime].
 */
class ChangeTimeFilterFlow(
    private val upstream: Flow<Duration>,
    private val nextChangeTime: Duration,
) : Flow<Duration> {

    /**
     * Each collection wraps the downstream collector; nothing is buffered, and values reach the
     * collector in upstream order.
     */
    override suspend fun collect(collector: FlowCollector<Duration>) {
        upstream.collect(ChangeTimeFilterCollector(collector, nextChangeTime))
    }
}
