/*
 * Provides an Abr that stores nothing: getters return fixed values (null resolution, zero target
 * buffer, a default-built strategy configuration), and setters ignore their arguments.
 */
package com.valsafen.android.internal.player.invalid

import android.util.Size

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

/**
 * Built from an empty Builder on first access and then shared by every InvalidAbr instance.
 */
private val dummyAbrStrategyConfiguration: AbrStrategyConfiguration by lazy {
    AbrStrategyConfiguration.Builder()
            .build()
}

internal class InvalidAbr : Abr {
    override fun getPreferredMaximumResolution(): Size? {
        return null
    }

    override fun setPreferredMaximumResolution(preferredMaximumResolution: Size?) {

    }

    override fun getTargetBuffer(): Int {
        return 0
    }

    override fun setTargetBuffer(bufferValue: Int) {

    }

    override fun getAbrStrategy(): AbrStrategyConfiguration {
        return dummyAbrStrategyConfiguration
    }

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {

    }
}
