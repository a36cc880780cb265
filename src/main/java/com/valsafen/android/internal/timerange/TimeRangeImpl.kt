/*
 * An internal time range whose data-class equality also covers which edges are included; shift and
 * toAllPointsInclusive return changed copies rather than altering this one.
 */
package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRange

data class TimeRangeImpl @JvmOverloads constructor(
    override val start: Double,
    override val end: Double,
    val includeStart: Boolean = true,
    val includeEnd: Boolean = false,
) : TimeRange {

    /**
     * Each edge uses <= when it is included and < when it is excluded, so [0, 10) contains 0 but
     * not 10.
     */
    fun contains(timestamp: Double): Boolean {
        return (if (this.includeStart) (this.start <= timestamp) else (this.start < timestamp)) &&
                (if (this.includeEnd) (timestamp <= this.end) else (timestamp < this.end))
    }

    fun shift(offset: Double): TimeRangeImpl {
        return this.copy(start = this.start + offset, end = this.end + offset)
    }

    /**
     * Infinite edges stay excluded, so (-inf, 5) becomes (-inf, 5].
     */
    fun toAllPointsInclusive(): TimeRangeImpl {
        return this.copy(
            includeStart = this.start != Double.NEGATIVE_INFINITY,
            includeEnd = this.end != Double.POSITIVE_INFINITY
        )
    }

    override fun toString(): String {
        val leftBracket = (if (includeStart) '[' else '(')
        val rightBracket = (if (includeEnd) ']' else ')')
        return "TimeRangeImpl{$leftBracket$start, $end$rightBracket}"
    }

    /**
     * A TimeRangeImpl argument fails only when it includes an edge that this range shares but
     * excludes, so [0, 10) holds (0, 10) but not [0, 10]; any other TimeRange is treated as
     * closed, so an excluded edge of this range must lie strictly outside it.
     */
    fun contains(range: TimeRange): Boolean {
        if (range is TimeRangeImpl) {
            if (this.start == range.start && !this.includeStart && range.includeStart) {
                return false
            }
            if (this.end == range.end && !this.includeEnd && range.includeEnd) {
                return false
            }
        }

        return (if (this.includeStart || range is TimeRangeImpl) (this.start <= range.start) else (this.start < range.start)) &&
                (if (this.includeEnd || range is TimeRangeImpl) (range.end <= this.end) else (range.end < this.end))
    }
}
