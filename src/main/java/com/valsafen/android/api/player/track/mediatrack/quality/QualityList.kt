/*
 * A read-only, indexed list of qualities that can also be iterated.
 */
package com.valsafen.android.api.player.track.mediatrack.quality

/**
 * A read-only list of qualities.
 */
interface QualityList<Q : Quality> : Iterable<Q> {
    fun length(): Int

    /** Throws IndexOutOfBoundsException outside 0 until length. */
    fun getItem(index: Int): Q
}
