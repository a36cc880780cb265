package com.valsafen.android.internal.env

import android.app.Application
import com.valsafen.android.internal.data.KeyValueStorage

/**
 * A thin wrapper that forwards every call unchanged to its own KeyValueStorage, created per
 * instance.
 */
internal class SessionStorage(application: Application) {

    private val storage = KeyValueStorage(application)

    /**
     * Set property
     * @param propertyName
     *   Name of the property to set
     *
     * @param value
     *   Value to set
     */
    fun setProperty(propertyName: String, value: String?) {
        // Behaviour for a null value is decided by KeyValueStorage.
        storage.setProperty(propertyName, value)
    }

    /**
     * Get property
     * @param propertyName
     *   Name of the property to get
     */
    fun getProperty(propertyName: String): String? {
        return storage.getProperty(propertyName)
    }

    /**
     * Clear property
     * @param propertyName
     *   Name of the property to clear
     */
    fun clearProperty(propertyName: String) {
        storage.clearProperty(propertyName)
    }

    /**
     * Clear all properties
     */
    fun clearAll() {
        // Clears only this instance's storage contents as defined by KeyValueStorage.
        storage.clearAll()
    }
}
