/*
 * Keeps Abr settings in plain private fields, where each setter only replaces the stored value
 * without checks or side effects.
 */
package com.valsafen.android.internal.abr

import android.util.Size

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

private const val defaultTargetBuffer = 20

internal class AbrImpl @JvmOverloads constructor(
    private var targetBuffer: Int = defaultTargetBuffer,
    private var abrStrategy: AbrStrategyConfiguration = AbrStrategyConfiguration.Builder().build(),
    private var preferredMaximumResolution: Size? = null
) : Abr {
    override fun getAbrStrategy(): AbrStrategyConfiguration {
        return abrStrategy
    }

    override fun getPreferredMaximumResolution(): Size? {
        return preferredMaximumResolution
    }

    override fun getTargetBuffer(): Int {
        return targetBuffer
    }

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        abrStrategy = abrStrategyConfiguration
    }

    override fun setPreferredMaximumResolution(maximumResolution: Size?) {
        preferredMaximumResolution = maximumResolution
    }

    override fun setTargetBuffer(value: Int) {
        targetBuffer = value
    }
}
