package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRange
import com.valsafen.android.api.timerange.TimeRanges
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The operations below assume the ranges are sorted by start and do not overlap.
 */
class TimeRangesImpl(
    private val timeRanges: List<TimeRangeImpl>
) : TimeRanges, Iterable<TimeRange> {
    companion object {

        /**
         * An empty [TimeRangesImpl], which contains no [TimeRangeImpl]'s.
         */
        private val emptyTimeRanges: TimeRangesImpl = TimeRangesImpl(emptyList())

        /**
         * An infinite [TimeRangesImpl], which contains exactly one infinite [TimeRangeImpl].
         */
        private val infiniteTimeRanges: TimeRangesImpl =
            TimeRangesImpl(listOf(TimeRangeImpl(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false, false)))

        @JvmStatic
        fun empty(): TimeRangesImpl = emptyTimeRanges

        @JvmStatic
        fun infinite(): TimeRangesImpl = infiniteTimeRanges
    }

    /** Returns a [Double] which is clipped to the nearest [TimeRangeImpl]<br></br>
     * @param timestamp time to clip
     * @return  if the matching time range contains `timestamp`: `timestamp`<br></br>
     * otherwise the edge of the closest switch range: [TimeRangesImpl].getEnd] or [TimeRangesImpl].getStart] <br></br>
     */
    fun clipToNearest(timestamp: Double): Double {
        // An empty set yields 0.0 rather than a time.
        if (this.isEmpty) {
            return 0.0
        }
        // Times before the first range or after the last clip to the outer edge, whether or not
        // that edge is included.
        if (timestamp <= getStart(0)) {
            return getStart(0)
        }
        if (timestamp >= getEnd(this.length() - 1)) {
            return getEnd(this.length() - 1)
        }
        var result = 0.0
        var closest = Double.POSITIVE_INFINITY
        for (range in timeRanges) {
            if (range.contains(timestamp)) {
                return timestamp
            }
            // Between ranges the nearest edge wins, and on a tie the earlier edge is kept because
            // the comparison is strict. For example, with [0, 2) and [4, 6), 3.0 clips to 2.0.
            val distStart = abs(timestamp - range.start)
            if (distStart < closest) {
                result = range.start
                closest = distStart
            }
            val distEnd = abs(timestamp - range.end)
            if (distEnd < closest) {
                result = range.end
                closest = distEnd
            }
        }
        return result
    }

    /**
     * @return true when the [TimeRangesImpl] contains the given timestamp
     */
    fun contains(timestamp: Double): Boolean {
        return timeRanges.any { it.contains(timestamp) }
    }

    /**
     * @return the first range containing the given timestamp, or `null` if none can be found
     */
    fun find(timestamp: Double): TimeRangeImpl? {
        return timeRanges.firstOrNull { it.contains(timestamp) }
    }

    /**
     * @return the first time range, or `null` if this is empty
     */
    fun firstRange(): TimeRangeImpl? {
        return timeRanges.firstOrNull()
    }

    /**
     * @return the end of the specified range
     */
    override fun getEnd(index: Int): Double {
        return this.timeRanges[index].end
    }

    /**
     * @return the start of the specified range
     */
    override fun getStart(index: Int): Double {
        return this.timeRanges[index].start
    }

    /**
     * @return the index of the first time range which spans the given timestamp, or `-1` if this is not an existing range
     */
    fun indexOf(timestamp: Double): Int {
        return timeRanges.indexOfFirst { it.contains(timestamp) }
    }

    /**
     * @return the index of the first time range which spans the given timerange, or `-1` if none can be found
     */
    fun indexOf(timeRange : TimeRange): Int {
        return timeRanges.indexOfFirst { it.contains(timeRange) }
    }

    /**
     * @return[TimeRangesImpl] which is a copy of this, but with the given [TimeRangeImpl] added
     */
    fun insert(timeRange: TimeRangeImpl): TimeRangesImpl {
        return this.union(TimeRangesImpl(listOf(timeRange)))
    }

    /**
     * @return a [TimeRangesImpl] which happens to be (partly) present in both `this` and [other]
     */
    fun intersect(other: TimeRangesImpl): TimeRangesImpl {
        val resultRanges = ArrayList<TimeRangeImpl>()
        var i = 0; var j = 0
        while (i < this.length() && j < other.length()) {
            val range1 = this.timeRanges[i]
            val range2 = other.timeRanges[j]
            val maxStart = max(range1.start, range2.start)
            val minEnd = min(range1.end, range2.end)
            // The later start decides whether the start is included, and an equal start is
            // included only if both ranges include it.
            val includeStart = if (range1.start.compareTo(range2.start) == 0) {
                range1.includeStart && range2.includeStart
            } else if (range1.start.compareTo(range2.start) > 0) {
                range1.includeStart
            } else {
                range2.includeStart
            }
            // The earlier end decides whether the end is included, and an equal end is included
            // only if both ranges include it.
            val includeEnd = if (range1.end.compareTo(range2.end) == 0) {
                range1.includeEnd && range2.includeEnd
            } else if (range1.end.compareTo(range2.end) < 0) {
                range1.includeEnd
            } else {
                range2.includeEnd
            }
            // A single point is kept only when both of its edges are closed, so [3, 3] is kept but
            // [3, 3) is dropped.
            if (maxStart < minEnd || (includeStart && includeEnd && maxStart == minEnd)) {
                resultRanges.add(TimeRangeImpl(start = maxStart, end = minEnd, includeStart = includeStart, includeEnd = includeEnd))
            }
            // Advance whichever range ends first, since it cannot overlap anything later in the
            // other list.
            when (range1.end.compareTo(range2.end)) {
                0 -> { i++; j++ }
                -1 -> i++
                else -> j++
            }
        }
        return TimeRangesImpl(resultRanges)
    }

    /**
     * Inverts the given [TimeRangesImpl].
     *
     * @return the range opposite to the inputted range
     */
    fun invert(): TimeRangesImpl {
        // The inverse of the empty set is (-inf, +inf).
        if (this.isEmpty) {
            return infiniteTimeRanges
        }
        val resultRanges = ArrayList<TimeRangeImpl>()
        val start = timeRanges.first().start
        if (start != Double.NEGATIVE_INFINITY) {
            resultRanges.add(
                TimeRangeImpl(Double.NEGATIVE_INFINITY, start, includeStart = false, includeEnd = !timeRanges.first().includeStart)
            )
        }
        // Each gap between neighbours takes the opposite inclusiveness of the edges around it. For
        // example, [0, 2) followed by [4, 6) gives the gap [2, 4).
        for (i in 0 until this.length() - 1) {
            val range1 = this.timeRanges[i]
            val range2 = this.timeRanges[i + 1]
            resultRanges.add(
                TimeRangeImpl(
                    range1.end,
                    range2.start,
                    includeStart = !range1.includeEnd ,
                    includeEnd = !range2.includeStart
                ))
        }
        val end = timeRanges.last().end
        if (end != Double.POSITIVE_INFINITY) {
            resultRanges.add(
                TimeRangeImpl(end, Double.POSITIVE_INFINITY, includeStart = !timeRanges.last().includeEnd)
            )
        }
        return TimeRangesImpl(resultRanges)
    }

    /**
     * @return `true` if the [TimeRangesImpl] is empty
     */
    val isEmpty: Boolean
        get() = this.timeRanges.isEmpty()

    /**
     * @return `true` if the [TimeRangesImpl] is not empty
     */
    val isNotEmpty: Boolean
        get() = this.timeRanges.isNotEmpty()

    override fun iterator(): Iterator<TimeRange> {
        return Collections.unmodifiableList(this.timeRanges).iterator()
    }

    /**
     * @return the last time range, or `null` if this is empty
     */
    fun lastRange(): TimeRangeImpl? {
        return timeRanges.lastOrNull()
    }

    /**
     * @return the number of time ranges
     */
    override fun length(): Int {
        return this.timeRanges.size
    }

    /**
     * @return[TimeRangesImpl] where all overlapping segments are merged with an [allowedDrift]
     */
    fun mergeOverlaps(allowedDrift: Double = 0.0): TimeRangesImpl {
        return TimeRangesImpl(mergeRanges(this.timeRanges, allowedDrift))
    }

    /**
     * @return the first range which starts after the given timestamp, or `null` if none can be found
     */
    fun nextRange(timestamp: Double): TimeRangeImpl? {
        for (range in this.timeRanges) {
            // Skips ranges that end before the timestamp or contain it, so the result always
            // starts strictly after the timestamp.
            if (range.end < timestamp || range.contains((timestamp))) {
                continue
            }
            if (range.start > timestamp) {
                return range
            }
        }
        return null
    }

    /**
     * @return the last range which ends before the given timestamp, or `null` if none can be found
     * or the timestamp lies after all ranges
     */
    fun previousRange(timestamp: Double): TimeRangeImpl? {
        var previous: TimeRangeImpl? = null
        for (range in this.timeRanges) {
            if (range.end < timestamp) {
                previous = range
                continue
            }
            // The first range at or past the timestamp stops the search. Without such a range the
            // result is null even if earlier ranges ended before it.
            if (range.contains(timestamp) || range.start > timestamp) {
                return previous
            }
        }
        return null
    }

    /**
     * Shifts all ranges in the [TimeRangesImpl] with the given offset.
     * @param offset shifts the range with that offset
     * @return [TimeRangesImpl] with shifted ranges
     */
    fun shift(offset: Double): TimeRangesImpl {
        // Returns the same instance when nothing changes.
        return if (this.isEmpty || offset == 0.0) {
            this
        } else TimeRangesImpl(this.timeRanges.map { it.shift(offset) })
    }

    /**
     * @return the [TimeRangeImpl] with the given index, throws [IndexOutOfBoundsException]] if the index is not within bounds
     */
    fun subRange(index: Int): TimeRangeImpl {
        return this.timeRanges[index]
    }

    /**
     * Makes every range include its start and end, unless that edge is infinite.
     *
     * @return the changed TimeRangesImpl
     */
    fun toAllPointsInclusive(): TimeRangesImpl {
        return TimeRangesImpl(this.timeRanges.map { it.toAllPointsInclusive() })
    }

    /**
     * @return a [TimeRangesImpl] containing all distinct ranges from `this` and [other] merged into one object
     */
    fun union(other: TimeRangesImpl): TimeRangesImpl {
        if (this.isEmpty) {
            return other
        } else if (other.isEmpty) {
            return this
        }
        // Both inputs must be start-sorted for the merge to produce a sorted list.
        val mergedRanges = mergeRanges(mergeSorted(this.timeRanges, other.timeRanges), 0.0)
        return TimeRangesImpl(mergedRanges)
    }

    /**
     * @return true when the [TimeRangesImpl] contains the given time range
     */
    fun contains(timeRange: TimeRange): Boolean {
        return this.timeRanges.any {it.contains(timeRange)}
    }

    /**
    * @return the first range which contains the given time range, or `null` if none can be found
    */
    fun find(timeRange: TimeRange): TimeRangeImpl? {
        return this.timeRanges.find {it.contains(timeRange)}
    }

    fun copy(timeRanges: List<TimeRangeImpl> = this.timeRanges): TimeRangesImpl {
        return TimeRangesImpl(timeRanges)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeRangesImpl) return false

        if (timeRanges != other.timeRanges) return false

        return true
    }

    override fun hashCode(): Int {
        return timeRanges.hashCode()
    }

    override fun toString(): String {
        return "TimeRangesImpl(timeRanges=$timeRanges)"
    }
}

/**
 * Merges consecutive ranges of a start-sorted list that overlap or lie within [allowedDrift] of each other.
 */
internal fun mergeRanges(ranges: List<TimeRangeImpl>, allowedDrift: Double): List<TimeRangeImpl> {
    val mergedRanges = ArrayList(ranges)
    var currentIndex = 0
    var nextIndex = currentIndex + 1
    while (nextIndex < mergedRanges.size) {
        val rangeCurrent = mergedRanges[currentIndex]
        val rangeNext = mergedRanges[nextIndex]
        // With a drift of 0.5, [0, 2) and [2.4, 3) merge into [0, 3).
        if (rangeCurrent.end + allowedDrift >= rangeNext.start) {
            // A next range lying wholly inside the current one is simply dropped.
            // On an equal end either range may include it; a later end is the next range's own.
            if (rangeCurrent.end <= rangeNext.end) {
                mergedRanges[currentIndex] = rangeCurrent.copy(end = rangeNext.end,
                    includeEnd = rangeNext.includeEnd || (rangeCurrent.includeEnd && rangeCurrent.end == rangeNext.end))
            }
            mergedRanges.removeAt(nextIndex)
        } else {
            currentIndex++
            nextIndex = currentIndex + 1
        }
    }
    return mergedRanges
}

/**
 * Combines two start-sorted range lists into one start-sorted list.
 */
private fun mergeSorted(ranges1: List<TimeRangeImpl>, ranges2 : List<TimeRangeImpl>) : List<TimeRangeImpl> {
    var i = 0
    var j = 0
    val merged = ArrayList<TimeRangeImpl>()
    while (i < ranges1.size && j < ranges2.size) {
        val range1 = ranges1[i]
        val range2 = ranges2[j]
        // On an equal start both ranges are kept, the one that includes the start first, so
        // mergeRanges joins them into one range that includes the start if either does.
        if (range1.start.compareTo(range2.start) == 0) {
            val range2First = range2.includeStart && !range1.includeStart
            merged.add(if (range2First) range2 else range1)
            merged.add(if (range2First) range1 else range2)
            i++
            j++
            continue
        }
        if (range1.start < range2.start) {
            merged.add(range1)
            i++
        } else {
            merged.add(range2)
            j++
        }
    }
    while (i < ranges1.size) {
        merged.add(ranges1[i])
        i++
    }
    while (j < ranges2.size) {
        merged.add(ranges2[j])
        j++
    }
    return merged
}
