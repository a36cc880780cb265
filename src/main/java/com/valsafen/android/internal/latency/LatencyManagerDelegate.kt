/*
 * Forwards every LatencyManager call to currentContext, which can be replaced at runtime. When it
 * is replaced, the new context inherits the old one's enabled state, so switching targets does not
 * silently toggle latency management.
 */
package com.valsafen.android.internal.latency

import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager

internal class LatencyManagerDelegate(
    context: LatencyManager,
) : LatencyManager {

    var currentContext: LatencyManager = context
        set(newContext) {
            // Reassigning the same instance is ignored, so isEnabled is not rewritten.
            if (newContext === field) {
                return
            } else {
                // Read from the old context before it is replaced. For example, if the old context
                // was enabled, the new one is set to enabled.
                val enabled = field.isEnabled
                field = newContext
                newContext.isEnabled = enabled
            }
        }

    override fun getCurrentLatency(): Double? {
        return currentContext.currentLatency
    }

    override fun getCurrentLatencyConfiguration(): LatencyConfiguration? {
        return currentContext.currentLatencyConfiguration
    }

    override fun isEnabled(): Boolean {
        return currentContext.isEnabled
    }

    override fun isMonitoringLivePlayback(): Boolean {
        return currentContext.isMonitoringLivePlayback
    }

    override fun setEnabled(value: Boolean) {
        currentContext.isEnabled = value
    }
}
