/*
 * Maps object kinds (manifest, audio, video, other) to one-letter CMCD codes.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdObjectType(val value: String) {
    MANIFEST("m"),
    AUDIO_ONLY("a"),
    VIDEO_ONLY("v"),
    OTHER("o"),
}
