/*
 * Reads and writes named string values in the app's SessionStorage preferences file, committing
 * each change at once.
 */
package com.valsafen.android.internal.data

import android.annotation.SuppressLint
import android.content.Context

private const val TAG = "SessionStorage"
private const val SESSION_STORAGE_PREF_NAME = "SessionStorage"

internal class KeyValueStorage(context: Context) {
    /**
     * MODE_PRIVATE keeps the stored values readable only by this app.
     */
    private val sharedPreferences = context.getSharedPreferences(SESSION_STORAGE_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Editor.putString with a null value removes the key, so setting null acts like clearProperty.
     */
    fun setProperty(propertyName: String?, value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(propertyName, value)
        // commit writes synchronously on the calling thread, so the value is on disk before this
        // returns.
        editor.commit()
    }

    fun clearProperty(propertyName: String) {
        val editor = sharedPreferences.edit()
        editor.remove(propertyName)
        editor.commit()
    }

    /**
     * commit is used on purpose instead of apply, hence the lint suppression.
     */
    @SuppressLint("ApplySharedPref")
    fun clearAll() {
        // clear empties the whole file, taking every name this class stored.
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.commit()
    }

    /**
     * Null both for a name never set and for one cleared or set to null.
     */
    fun getProperty(propertyName: String): String? {
        return sharedPreferences.getString(propertyName, null)
    }
}
