/*
 * Process-wide lazy singleton that hands out the shared GlobalChromecastImpl instance as its
 * Chromecast entry point.
 */
package com.valsafen.android.internal.cast

import com.valsafen.android.api.cast.GlobalCast
import com.valsafen.android.api.cast.chromecast.GlobalChromecast
import com.valsafen.android.internal.cast.chromecast.GlobalChromecastImpl

class GlobalCastImpl private constructor() : GlobalCast {
    override fun getChromeCast(): GlobalChromecast {
        return GlobalChromecastImpl.instance
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same object.
         */
        @JvmStatic
        val instance: GlobalCastImpl by lazy { GlobalCastImpl() }
    }
}
