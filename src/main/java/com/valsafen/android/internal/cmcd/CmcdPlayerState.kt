/*
 * Maps each of eight player states to its single-letter CMCD code.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdPlayerState(val value: String) {
    STARTING("s"),
    PLAYING("p"),
    SEEKING("k"),
    REBUFFERING("r"),
    PAUSED("a"),
    ENDED("e"),
    FATAL_ERROR("f"),
    QUIT("q");
}
