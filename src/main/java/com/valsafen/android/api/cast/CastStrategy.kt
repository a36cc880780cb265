/*
 * Lists how far a player joins cast sessions on its own.
 */
package com.valsafen.android.api.cast

/**
 * How a player takes part in a cast session: AUTO joins every session that starts, MANUAL only
 * when asked (start or join), DISABLED never.
 */
enum class CastStrategy {
    AUTO,
    MANUAL,
    DISABLED,
}
