package com.valsafen.android.internal.abr

import com.valsafen.android.api.abr.Abr

/**
 * Shared helper for moving settings between Abr instances.
 */
object AbrUtils {
    // Copies the settings of toCopy into copyTo and returns copyTo.
    fun copyFrom(copyTo: Abr, toCopy: Abr): Abr {
        return copyTo.also {
            it.targetBuffer = toCopy.targetBuffer
            it.abrStrategy = toCopy.abrStrategy
            it.preferredMaximumResolution = toCopy.preferredMaximumResolution
        }
    }
}
