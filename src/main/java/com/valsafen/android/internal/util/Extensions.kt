/*
 * Small helpers for sorted lists and org.json values. Both binary searches need the list sorted by
 * the same comparator they are given. The JSON helpers compare by content, recursing into nested
 * objects and arrays and treating numbers as equal when their double values match; deepHashCode is
 * built to agree with that.
 */
package com.valsafen.android.internal.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns standard Base64 into the URL-safe alphabet without padding, as JSON Web Keys use.
 */
fun base64ToBase64Url(base64: String): String =
    base64.replace('+', '-').replace('/', '_').trimEnd('=')

/**
 * Binary search in a list sorted by [comparator].
 *
 * @return the index of an element that compares equal to [key] (the first of a run of equal
 * elements when [insertionBiasAfter] is true, the last otherwise), or `-(insertion point) - 1`
 * when there is none.
 */
fun <T> List<T>.binarySearchFloor(key: T, comparator: Comparator<in T>, insertionBiasAfter: Boolean): Int {
    var low = 0
    var high = size - 1
    var found = -1
    while (low <= high) {
        // ushr keeps a very large low + high from turning negative.
        val mid = (low + high) ushr 1
        val comparison = comparator.compare(this[mid], key)
        when {
            comparison < 0 -> low = mid + 1
            comparison > 0 -> high = mid - 1
            else -> {
                found = mid
                // On a match the search keeps narrowing to one side to find the edge of the run.
                // For [1, 2, 2, 2, 3] and key 2, bias after gives 1, otherwise 3.
                if (insertionBiasAfter) high = mid - 1 else low = mid + 1
            }
        }
    }
    // Without a match, low is the insertion point: key 4 in [1, 3, 5] gives -(2 + 1) = -3.
    return if (found >= 0) found else -(low + 1)
}

/**
 * The index at which [element] goes into a list sorted by [comparator]: after every element that
 * compares equal, so equal elements keep the order they were added in.
 */
fun <T> List<T>.binarySearchInsertIndex(element: T, comparator: Comparator<in T>): Int {
    var low = 0
    var high = size
    while (low < high) {
        val mid = (low + high) ushr 1
        // Using <= moves past equal elements, so inserting 2 into [1, 2, 2, 3] gives index 3.
        if (comparator.compare(this[mid], element) <= 0) low = mid + 1 else high = mid
    }
    return low
}

/**
 * Whether this very instance is in the list (identity, not equals).
 */
fun <T> List<T>.containsExact(element: T): Boolean = any { it === element }

/**
 * Compares two JSON objects by content, nested objects and arrays included.
 */
fun JSONObject.deepEquals(other: JSONObject?): Boolean {
    // Equal sizes, plus every key of this object present in other with an equal value, mean the
    // two key sets are the same.
    if (other == null || length() != other.length()) return false
    return keys().asSequence().all { other.has(it) && jsonValueEquals(opt(it), other.opt(it)) }
}

/**
 * A hash code that agrees with [deepEquals].
 */
fun JSONObject.deepHashCode(): Int =
    keys().asSequence().sumOf { it.hashCode() xor jsonValueHashCode(opt(it)) }

private fun jsonValueEquals(a: Any?, b: Any?): Boolean = when {
    a is JSONObject -> b is JSONObject && a.deepEquals(b)
    a is JSONArray -> b is JSONArray && a.length() == b.length() &&
        (0 until a.length()).all { jsonValueEquals(a.opt(it), b.opt(it)) }
    // Numbers compare by double value, so 1 and 1.0 are equal; jsonValueHashCode hashes the double
    // for the same reason.
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/**
 * Arrays hash in order, like List.hashCode, because their equality is positional. The per-key sum
 * in deepHashCode does not depend on key order.
 */
private fun jsonValueHashCode(value: Any?): Int = when (value) {
    is JSONObject -> value.deepHashCode()
    is JSONArray -> (0 until value.length()).fold(1) { hash, i -> 31 * hash + jsonValueHashCode(value.opt(i)) }
    is Number -> value.toDouble().hashCode()
    else -> value?.hashCode() ?: 0
}
