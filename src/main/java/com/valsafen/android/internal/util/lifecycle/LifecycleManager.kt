/*
 * Passes the activity's resume and pause on to the registered listeners, each of which is added at
 * most once.
 */
package com.valsafen.android.internal.util.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the listeners of the player's activity lifecycle and tells them of its resume and pause.
 */
class LifecycleManager {
    /**
     * Copy-on-write, so a listener may remove itself or others during onResume or onPause without
     * breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<LifeCycleListener>()

    fun addListener(listener: LifeCycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: LifeCycleListener) {
        listeners.remove(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    fun onResume() = listeners.forEach { it.onTPVActivityResume() }

    fun onPause() = listeners.forEach { it.onTPVActivityPause() }
}
