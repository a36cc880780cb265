package com.valsafen.android.api

/**
 * The configuration a player is created with.
 */
interface ValsaFenConfig {
    /** Whether subtitles fall back to the system caption style for what the player's style leaves unset. */
    val useSystemCaptionStyle: Boolean
}
