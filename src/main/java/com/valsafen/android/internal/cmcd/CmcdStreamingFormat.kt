/*
 * Maps the streaming format (DASH, HLS, HESP, other) to one-letter codes.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdStreamingFormat(val value: String) {
    MPEG_DASH("d"),
    HLS("h"),
    HESP("e"),
    OTHER("o"),
}
