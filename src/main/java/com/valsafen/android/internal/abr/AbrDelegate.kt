/*
 * Gives callers one stable Abr while the object behind it can be swapped. Every getter and setter
 * reads or writes whichever context is current at the moment of the call.
 */
package com.valsafen.android.internal.abr

import android.util.Size

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

class AbrDelegate(context: Abr) : Abr {
    var currentContext: Abr = context
        set(newContext) {
            // Assigning the same instance does nothing, which also avoids copying an object onto
            // itself.
            if (newContext === field) {
                return
            }

            // the new context takes over the settings of the current one
            AbrUtils.copyFrom(newContext, field)
            // Replaced only after the copy, so the copy reads the outgoing context and overwrites
            // whatever values the incoming one held.
            field = newContext
        }

    override fun getAbrStrategy(): AbrStrategyConfiguration {
        return currentContext.abrStrategy
    }

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        currentContext.abrStrategy = abrStrategyConfiguration
    }

    override fun getPreferredMaximumResolution(): Size? {
        return currentContext.preferredMaximumResolution
    }

    override fun setPreferredMaximumResolution(maximumResolution: Size?) {
        currentContext.preferredMaximumResolution = maximumResolution
    }

    override fun getTargetBuffer(): Int {
        return currentContext.targetBuffer
    }

    override fun setTargetBuffer(value: Int) {
        currentContext.targetBuffer = value
    }
}
