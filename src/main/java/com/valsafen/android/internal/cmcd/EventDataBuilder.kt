/*
 * Builds one CMCD event's data: it bumps the sequence number, swaps in a reset copy of any state
 * builder, then merges the maps.
 */
package com.valsafen.android.internal.cmcd

internal class EventDataBuilder(val provider: CmcdProvider, val eventData: Map<String, Any?>) {
    suspend operator fun invoke(): Map<String, Any?> {
        provider.requestSequenceNumber++
        provider.stateBuilder?.let {
            val newState = it.cloneAndReset()
            provider.pushStateBuilder(newState)
        }
        // Map plus keeps the right-hand value on a key clash, so event data overrides the
        // provider's values.
        return provider.collectPlayerMetrics() + provider.buildPlayerParams() + provider.buildSessionParams() + eventData
    }
}
