/*
 * Two callbacks, one for entering full screen and one for leaving it.
 */
package com.valsafen.android.api.fullscreen

/**
 * Told when the player view enters and leaves full screen.
 */
interface FullScreenChangeListener {
    fun onEnterFullScreen()

    fun onExitFullScreen()
}
