/*
 * Keeps a full-screen flag and tells listeners only when a request actually flips it; a repeated
 * request returns early.
 */
package com.valsafen.android.api.fullscreen

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether a player view is in full screen; its listeners are told when that changes.
 */
class FullScreenManager {
    /**
     * Copy-on-write, so a callback may add listeners while the list is being walked.
     */
    private val listeners = CopyOnWriteArrayList<FullScreenChangeListener>()

    var isFullScreen: Boolean = false
        private set

    fun addFullScreenChangeListener(listener: FullScreenChangeListener) {
        // addIfAbsent skips a listener already added, so each one is told once.
        listeners.addIfAbsent(listener)
    }

    fun requestFullScreen() {
        if (isFullScreen) return
        isFullScreen = true
        listeners.forEach { it.onEnterFullScreen() }
    }

    fun exitFullScreen() {
        if (!isFullScreen) return
        isFullScreen = false
        listeners.forEach { it.onExitFullScreen() }
    }
}
