package com.valsafen.android.api

/**
 * The options a player is built with.
 */
interface ValsaFenConfig {
    /** Whether the DRM of every source may use several sessions, as with key rotation. */
    val isMultiSession: Boolean
}
