/*
 * Exposes one Chromecast object as the Cast facade and reads the casting flag straight from it.
 */
package com.valsafen.android.internal.cast

import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.cast.chromecast.Chromecast

class CastImpl(
    val _chromecast: Chromecast
) : Cast {
    override fun getChromecast(): Chromecast = _chromecast
    override fun isCasting(): Boolean = _chromecast.isCasting
}
