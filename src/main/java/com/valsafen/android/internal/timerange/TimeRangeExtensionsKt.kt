/*
 * Converts public time-range types into the internal implementations; values that are already
 * internal are returned as they are, and any other range is copied as half-open, with its start
 * included and its end excluded.
 */
package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRange
import com.valsafen.android.api.timerange.TimeRanges

internal fun TimeRange.toInternal(): TimeRangeImpl = when (this) {
    is TimeRangeImpl -> this
    else -> TimeRangeImpl(this.start, this.end, includeStart = true, includeEnd = false)
}

internal fun TimeRanges.toInternal(): TimeRangesImpl = when (this) {
    is TimeRangesImpl -> this
    else -> TimeRangesImpl(this.map { it.toInternal() })
}
