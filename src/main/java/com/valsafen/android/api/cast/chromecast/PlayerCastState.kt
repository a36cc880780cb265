/*
 * Orders a player's cast progress from no receiver found to connected.
 */
package com.valsafen.android.api.cast.chromecast

/**
 * Where a player stands towards a cast receiver.
 */
enum class PlayerCastState {
    UNAVAILABLE,
    AVAILABLE,
    CONNECTING,
    CONNECTED,
}
