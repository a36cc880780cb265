/*
 * Holds each row key's on/off value in a snapshot map, so writes recompose readers; missing keys
 * read as off.
 */
package com.evrarel.ui.details

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

class IncludeCardState(initial: LinkedHashMap<String, Boolean>) {
    val checkedStates: SnapshotStateMap<String, Boolean> =
        mutableStateMapOf<String, Boolean>().apply { putAll(initial) }

    fun isChecked(key: String): Boolean = checkedStates[key] ?: false
}
