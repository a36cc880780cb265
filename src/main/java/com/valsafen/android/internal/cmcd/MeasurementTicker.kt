/*
 * Updates the current state builder's measurement about once a second until the given scope is
 * cancelled; a null builder just skips that tick.
 */
package com.valsafen.android.internal.cmcd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MeasurementTicker(val provider: CmcdProvider) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        while (coroutineScope.isActive) {
            provider.stateBuilder?.let {
                it.updateMeasurement()
            }
            delay(1000)
        }
    }
}
