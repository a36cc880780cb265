/*
 * Inline, full screen or picture-in-picture, as PresentationModeChange reports it.
 */
package com.valsafen.android.api.player

/**
 * How the player is shown.
 */
enum class PresentationMode {
    INLINE,
    FULLSCREEN,
    PICTURE_IN_PICTURE,
}
