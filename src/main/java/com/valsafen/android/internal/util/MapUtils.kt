/*
 * Map lookups, also offered as extension functions, where a true flag makes key matching ignore
 * case. The ignore-case paths scan every entry instead of hashing, and removeIfValue drops an
 * entry only when it holds the given value.
 */
package com.valsafen.android.internal.util

/**
 * Map lookups that can ignore the case of the key, as HTTP header names need.
 */
object MapUtils {

    /**
     * Returns the first match in the map's iteration order, so with both "Accept" and "ACCEPT"
     * present, which value comes back depends on the map's type.
     */
    @JvmStatic
    fun <V> get(map: Map<String, V>, key: String, caseInsensitive: Boolean): V? =
        if (caseInsensitive) map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
        else map[key]

    @JvmStatic
    fun <V> containsKey(map: Map<String, V>, key: String, ignoreCase: Boolean): Boolean =
        if (ignoreCase) map.keys.any { it.equals(key, ignoreCase = true) } else map.containsKey(key)

    /**
     * Removes every entry whose key matches and returns the value of the last one removed.
     */
    @JvmStatic
    fun <V> remove(map: MutableMap<String, V>, key: String, ignoreCase: Boolean): V? {
        if (!ignoreCase) return map.remove(key)
        var removed: V? = null
        val iterator = map.entries.iterator()
        // An explicit iterator lets entries be removed during the scan: {Accept=a, ACCEPT=b}, in
        // that order, loses both entries and returns b.
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.equals(key, ignoreCase = true)) {
                removed = entry.value
                iterator.remove()
            }
        }
        return removed
    }
}

fun <V> Map<String, V>.get(key: String, ignoreCase: Boolean): V? = MapUtils.get(this, key, ignoreCase)

fun <V> Map<String, V>.containsKey(key: String, ignoreCase: Boolean): Boolean =
    MapUtils.containsKey(this, key, ignoreCase)

fun <V> MutableMap<String, V>.remove(key: String, ignoreCase: Boolean): V? =
    MapUtils.remove(this, key, ignoreCase)

/**
 * Removes the entry of [key] only while it still maps to [value].
 */
fun <K, V> MutableMap<K, V>.removeIfValue(key: K, value: V): Boolean {
    if (this[key] != value) return false
    remove(key)
    return true
}
