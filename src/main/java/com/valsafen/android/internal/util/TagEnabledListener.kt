/*
 * Called by Logger2 once per tag whose state changed, outside its lock.
 */
package com.valsafen.android.internal.util

/**
 * Told by [Logger2] when a log tag is enabled or disabled.
 */
interface TagEnabledListener {
    fun onTagEnabled(tag: String)

    fun onTagDisabled(tag: String)
}
