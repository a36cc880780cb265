package com.valsafen.android.api

/**
 * The configuration a player is created with.
 */
interface ValsaFenConfig {
    /** Whether subtitles fall back to the system caption style for what the player's style leaves unset. */
    val useSystemCaptionStyle: Boolean

    /** Whether the DRM of every source may use several sessions, as with key rotation. */
    val isMultiSession: Boolean
}
