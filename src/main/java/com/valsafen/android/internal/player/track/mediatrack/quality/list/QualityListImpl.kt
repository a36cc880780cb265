/*
 * Wraps a list of qualities in a CopyOnWriteArrayList, so each iterator works on a snapshot of the
 * array that existed when it was created. The list's contents can still be changed through clear,
 * replace or the list that asList returns.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality.list

import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class QualityListImpl<Q : Quality>(qualityList: List<Q>) : QualityList<Q> {

    private val qualityList = CopyOnWriteArrayList<Q>(qualityList)

    /**
     * Returns the backing list itself, not a copy, so callers can see later changes. By contrast,
     * iterator goes through an unmodifiable view, and its remove throws.
     */
    fun asList(): List<Q> = qualityList

    fun clear() = qualityList.clear()

    fun contains(quality: Q) = qualityList.contains(quality)

    override fun iterator(): Iterator<Q> = Collections.unmodifiableList(qualityList).iterator()

    override fun length(): Int = qualityList.size

    override fun getItem(index: Int): Q = qualityList[index]

    /**
     * Clearing and adding are two separate writes, so a concurrent reader can see an empty list
     * between them.
     */
    fun replace(qualityList: List<Q>) {
        this.qualityList.clear()
        this.qualityList.addAll(qualityList)
    }

    override fun toString(): String {
        return "QualityListImpl{qualityList=" + qualityList + "}"
    }

}
