package com.valsafen.android.api

import android.content.Context
import android.widget.FrameLayout
import com.valsafen.android.api.cast.Cast
import com.valsafen.android.internal.ValsaFenViewRegistry

/**
 * The player's view. Only what the cast area reads is written here: the player's cast, and the
 * view's registration (ValsaFenViewRegistry). The player itself comes with the player facade.
 */
open class ValsaFenView(context: Context, val cast: Cast) : FrameLayout(context) {
    init {
        ValsaFenViewRegistry.register(this)
    }
}
