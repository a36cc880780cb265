/*
 * A read-only, indexed list of text track cues that can also be iterated.
 */
package com.valsafen.android.api.player.track.texttrack.cue

/**
 * A read-only list of cues.
 */
interface TextTrackCueList : Iterable<TextTrackCue> {
    fun length(): Int

    /** Throws IndexOutOfBoundsException outside 0 until length. */
    fun getItem(index: Int): TextTrackCue
}
