/*
 * Tests TimeRangesImpl: union merges overlapping ranges and keeps open and closed bounds, plus
 * indexing, contains, indexOf, intersect, invert, gap tolerant merging, clipping to the nearest
 * range and nextRange. Ranges exclude their end unless includeEnd is set, as the contains checks
 * show.
 */
package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRanges
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeRangesImplTest {

    /**
     * Builds a TimeRangesImpl from the ranges in the order given.
     */
    private fun ranges(vararg r: TimeRangeImpl) = TimeRangesImpl(r.toList())

    @Test
    fun buildsMergesAndQueriesRanges() {
        // [0,2) and [1,3) overlap and merge into [0,3); [4,6) and [10,12) stay apart, which gives
        // three ranges.
        val buffered: TimeRanges = ranges(TimeRangeImpl(0.0, 2.0), TimeRangeImpl(4.0, 6.0))
            .union(ranges(TimeRangeImpl(1.0, 3.0), TimeRangeImpl(10.0, 12.0)))

        assertEquals(3, buffered.length())
        assertEquals(listOf(0.0 to 3.0, 4.0 to 6.0, 10.0 to 12.0), buffered.map { it.start to it.end })
        assertEquals(4.0, buffered.getStart(1), 0.0)
        assertEquals(12.0, buffered.getEnd(2), 0.0)
        val internal = buffered as TimeRangesImpl
        // 2.5 lies inside [0,3).
        assertTrue(internal.contains(2.5))
        // 3.0 is the excluded end of [0,3).
        assertFalse(internal.contains(3.0))
        // 5.0 lies in [4,6), which is index 1.
        assertEquals(1, internal.indexOf(5.0))
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun indexOutOfRangeThrows() {
        // There is only index 0.
        ranges(TimeRangeImpl(0.0, 2.0)).getStart(1)
    }

    @Test
    fun unionKeepsRangesThatStartAtTheSamePoint() {
        // Both starts open: neither range may be lost.
        val open = ranges(TimeRangeImpl(0.0, 2.0, includeStart = false))
            .union(ranges(TimeRangeImpl(0.0, 5.0, includeStart = false)))
        // Two open starts at 0 merge into the longer range, (0,5), with the start still open.
        assertEquals(listOf(TimeRangeImpl(0.0, 5.0, includeStart = false)), open.toList())
        // The longer range of the second list survives, and the included start of either is kept.
        val mixed = ranges(TimeRangeImpl(0.0, 2.0, includeStart = false))
            .union(ranges(TimeRangeImpl(0.0, 5.0)))
        // The included start of the second list wins over the open one.
        assertEquals(listOf(TimeRangeImpl(0.0, 5.0)), mixed.toList())
        assertTrue(mixed.contains(0.0))
    }

    @Test
    fun mergedEndIsIncludedOnlyWhenTheLastRangeIncludesIt() {
        val merged = ranges(TimeRangeImpl(0.0, 5.0, includeEnd = true))
            .union(ranges(TimeRangeImpl(1.0, 6.0)))
        // The merged end, 6, comes from [1,6), which excludes it.
        assertFalse(merged.contains(6.0))
        val sameEnd = ranges(TimeRangeImpl(0.0, 5.0, includeEnd = true))
            .union(ranges(TimeRangeImpl(1.0, 5.0)))
        // Both ranges end at 5 and the first includes it, so 5 stays in the merge.
        assertTrue(sameEnd.contains(5.0))
    }

    @Test
    fun intersectInvertAndDrift() {
        val a = ranges(TimeRangeImpl(0.0, 4.0), TimeRangeImpl(6.0, 10.0))
        val b = ranges(TimeRangeImpl(3.0, 7.0))
        // [0,4) and [6,10) intersected with [3,7) leave [3,4) and [6,7).
        assertEquals(
            listOf(TimeRangeImpl(3.0, 4.0), TimeRangeImpl(6.0, 7.0)),
            a.intersect(b).toList()
        )
        val gaps = a.invert()
        // Three gaps, with [4,6) between the two ranges as the contains checks show.
        assertEquals(3, gaps.length())
        assertTrue(gaps.contains(4.0))
        assertFalse(gaps.contains(6.0))
        // The gap from 2.0 to 2.4 is 0.4, which is within the 0.5 tolerance, so the two ranges
        // join into one.
        assertEquals(1, ranges(TimeRangeImpl(0.0, 2.0), TimeRangeImpl(2.4, 3.0)).mergeOverlaps(0.5).length())
        // 3.0 is 1.0 from both ranges, and the expected answer is 2.0, the end of the earlier
        // range.
        assertEquals(2.0, ranges(TimeRangeImpl(0.0, 2.0), TimeRangeImpl(4.0, 6.0)).clipToNearest(3.0), 0.0)
        // 7.0 lies inside [6,10) and no range follows it.
        assertNull(a.nextRange(7.0))
    }
}
