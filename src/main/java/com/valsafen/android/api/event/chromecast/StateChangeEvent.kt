/*
 * Chromecast event carrying the new PlayerCastState, which is never null.
 */
package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.cast.chromecast.PlayerCastState

/**
 * The player's cast state changed.
 */
interface StateChangeEvent : ChromecastEvent<StateChangeEvent> {
    val state: PlayerCastState
}
