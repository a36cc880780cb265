/*
 * Merges and checks sorted lists of time ranges whose ends can each be inclusive or exclusive.
 * mergeRanges folds a list ordered by start, then by end (the order mergeSorted produces), into
 * fewer ranges: it joins each range into the one built so far when the range starts within the
 * tolerance past that range's end. checkNormalized throws IllegalArgumentException unless the
 * ranges are strictly ordered, do not overlap and have no invalid infinite endpoints.
 */
package com.valsafen.android.internal.timerange

internal fun List<TimeRangeImpl>.mergeRanges(tolerance: Double): List<TimeRangeImpl> {
    // Empty and single-element lists are returned as the same list object.
    if (size < 2) {
        return this
    }
    val resultRanges = ArrayList<TimeRangeImpl>(size)

    val iterator = iterator()
    // previousRange is the range being built; it is only added to the result when a gap is found
    // or the input ends.
    var previousRange = iterator.next()
    while (iterator.hasNext()) {
        val range = iterator.next()
        val previousStart = previousRange.start
        val nextStart = range.start
        // Ranges that lie fully inside the previous range are dropped
        if (previousStart < nextStart && range.end < previousRange.end) {
            continue
        }

        // When two ranges share a start or an end, the shared endpoint counts as included if
        // either range includes it.
        val startIsInclusive = previousRange.includeStart || (previousStart == nextStart && range.includeStart)
        val previousEndIsInclusive = previousRange.includeEnd || (previousRange.end == range.end && range.includeEnd)
        val nextStartIsInclusive = range.includeStart || (previousStart == nextStart && previousRange.includeStart)
        val endIsInclusive = range.includeEnd || (previousRange.end == range.end && previousRange.includeEnd)

        // Example with tolerance 0.5 and a previous range ending at 1: a next start of 1.4
        // compares below 1.5 and merges, while a start of 1.5 compares equal and merges only if
        // one of the two touching endpoints is included.
        val comparison = nextStart.compareTo(previousRange.end + tolerance)
        if (comparison < 0 || (comparison == 0 && (previousEndIsInclusive || nextStartIsInclusive))) {
            // Merge ranges, carry over inclusivities of the merged range.
            previousRange = previousRange.copy(
                end = range.end,
                includeStart = startIsInclusive,
                includeEnd = endIsInclusive
            )
        } else {
            // On a gap, the finished range is emitted with its endpoint flags, and the next range
            // becomes the one being built.
            resultRanges.add(
                previousRange.copy(
                    includeStart = startIsInclusive,
                    includeEnd = previousEndIsInclusive
                )
            )
            previousRange = range.copy(
                includeStart = nextStartIsInclusive,
                includeEnd = endIsInclusive
            )
        }
    }
    // The loop never adds the range being built at the end, so it is added here.
    resultRanges.add(previousRange)
    return resultRanges
}

private fun checkNormalized(ranges: List<TimeRangeImpl>) {
    // Each range is checked against its predecessor and then on its own, and the first failing
    // require throws IllegalArgumentException.
    ranges.forEachIndexed { index, range ->
        val previousRange = ranges.getOrNull(index - 1)
        if (previousRange != null) {
            if (range.start == previousRange.end) {
                require(!(range.includeStart || previousRange.includeEnd)) {
                    "Two ranges can only touch if the common end point is missing in both."
                }
            } else {
                require(range.start > previousRange.end) {
                    "The start of a range must be greater than the end of all earlier ranges."
                }
            }
        }
        val start = range.start
        val end = range.end
        // A zero-length range is allowed only as a closed single point, such as [3, 3].
        if (start == end) {
            require(range.includeStart && range.includeEnd) {
                "A single-point range must include both start and end points."
            }
        } else {
            require(start < end) {
                "The start of a range must be less than the end of that same range."
            }
        }
        if (start == Double.NEGATIVE_INFINITY) {
            require(!range.includeStart) {
                "A range starting at -Infinity must have includeStart set to false."
            }
        } else {
            require(start != Double.POSITIVE_INFINITY) {
                "The start of a range must not be +Infinity."
            }
        }
        if (end == Double.POSITIVE_INFINITY) {
            require(!range.includeEnd) {
                "A range ending at +Infinity must have includeEnd set to false."
            }
        } else {
            require(end != Double.NEGATIVE_INFINITY) {
                "The end of a range must not be -Infinity."
            }
        }
    }
}

// Merges two lists that are each sorted by start, then by end
private fun mergeSorted(first: List<TimeRangeImpl>, second: List<TimeRangeImpl>): List<TimeRangeImpl> {
    val result = ArrayList<TimeRangeImpl>(first.size + second.size)
    var firstIndex = 0
    var secondIndex = 0
    while (firstIndex < first.size && secondIndex < second.size) {
        val firstRange = first[firstIndex]
        val secondRange = second[secondIndex]
        // When start and end are both equal, the range from second is taken first.
        if (firstRange.start < secondRange.start ||
            (firstRange.start == secondRange.start && firstRange.end < secondRange.end)
        ) {
            result.add(firstRange)
            firstIndex++
        } else {
            result.add(secondRange)
            secondIndex++
        }
    }
    // Once one list runs out, the rest of the other is already sorted and is appended as it is.
    result.addAll(first.subList(firstIndex, first.size))
    result.addAll(second.subList(secondIndex, second.size))
    return result
}
