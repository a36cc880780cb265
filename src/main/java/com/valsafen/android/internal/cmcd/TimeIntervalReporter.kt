/*
 * Emits a time-interval CMCD event immediately and then every 30 seconds until the given scope is
 * cancelled.
 */
package com.valsafen.android.internal.cmcd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class TimeIntervalReporter(val provider: CmcdProvider) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        while (coroutineScope.isActive) {
            provider.specEvent(CmcdEventType.TIME_INTERVAL.value)
            delay(30000)
        }
    }
}
