/*
 * Sorts a shared copy-on-write list under the list's own monitor, so two calls on the same list
 * run one after the other.
 */
package com.valsafen.android.internal.util

import java.util.concurrent.CopyOnWriteArrayList

object ListUtils {

    /**
     * Sorts a copy-on-write list in one write, so readers see either the old or the sorted order.
     */
    @JvmStatic
    fun <T> sortWithSafe(list: CopyOnWriteArrayList<T>, comparator: Comparator<in T>) {
        synchronized(list) {
            list.sortWith(comparator)
        }
    }
}
