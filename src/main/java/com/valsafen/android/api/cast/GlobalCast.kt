/*
 * Gives process-wide access to the shared control of Chromecast sessions.
 */
package com.valsafen.android.api.cast

import com.valsafen.android.api.cast.chromecast.GlobalChromecast

/**
 * The casting of the whole process, shared by every player.
 */
interface GlobalCast {
    fun getChromeCast(): GlobalChromecast
}
