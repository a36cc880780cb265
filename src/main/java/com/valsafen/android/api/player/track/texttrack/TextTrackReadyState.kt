/*
 * The load states a text track reports through readyState.
 */
package com.valsafen.android.api.player.track.texttrack

enum class TextTrackReadyState {
    NONE,
    LOADED,
    ERROR,
}
