package com.valsafen.android.api.timerange

/**
 * An ordered list of time ranges, such as the buffered or the seekable parts of a media.
 */
interface TimeRanges : Iterable<TimeRange> {
    /**
     * The number of ranges.
     */
    fun length(): Int

    /**
     * The start of the range at [index]; throws IndexOutOfBoundsException outside 0 until length.
     */
    fun getStart(index: Int): Double

    /**
     * The end of the range at [index]; throws IndexOutOfBoundsException outside 0 until length.
     */
    fun getEnd(index: Int): Double
}
