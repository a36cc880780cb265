/*
 * Starts and stops the session of the whole process, not of one player.
 */
package com.valsafen.android.api.cast.chromecast

/**
 * Starts and stops the process's cast session.
 */
interface GlobalChromecast {
    fun startSession()

    fun stopSession()
}
