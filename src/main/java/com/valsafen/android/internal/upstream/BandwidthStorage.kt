/*
 * Persists one optional bandwidth value in a private preferences file. Shared preferences have no
 * Double type, so the value is stored as the raw bits of a Long; a missing key reads back as null.
 */
package com.valsafen.android.internal.upstream

import android.content.Context

/**
 * Keeps the last bandwidth estimate in the app's preferences, so the next session starts from it.
 */
internal class BandwidthStorage(context: Context) {

    private val preferences = context.getSharedPreferences("BandwidthStorage", Context.MODE_PRIVATE)

    var storedBandwidth: Double?
        get() = if (preferences.contains(KEY)) Double.fromBits(preferences.getLong(KEY, 0)) else null
        set(value) {
            val editor = preferences.edit()
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            if (value == null) editor.remove(KEY) else editor.putLong(KEY, value.toRawBits())
            editor.apply()
        }

    private companion object {
        const val KEY = "storedBandwidth"
    }
}
