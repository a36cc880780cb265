/*
 * The three display modes a text track is set to through mode.
 */
package com.valsafen.android.api.player.track.texttrack

enum class TextTrackMode {
    DISABLED,
    HIDDEN,
    SHOWING,
}
