/*
 * Holds the fixed one-second pause between HESP timeline rebuilds.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object RefreshConfig {
    /**
     * Interval between timeline refreshes.
     */
    val MANIFEST_REFRESH_INTERVAL = 1.toDuration(DurationUnit.SECONDS)
}
