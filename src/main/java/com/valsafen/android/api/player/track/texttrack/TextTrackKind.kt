/*
 * Names the kinds a text track can be; each constant carries its lower-case name as a string.
 */
package com.valsafen.android.api.player.track.texttrack

/**
 * What a text track holds; [type] is its name as a track kind.
 */
enum class TextTrackKind(val type: String) {
    SUBTITLES("subtitles"),
    CAPTIONS("captions"),
    DESCRIPTIONS("descriptions"),
    CHAPTERS("chapters"),
    METADATA("metadata"),
}
