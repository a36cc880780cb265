package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackKind

/**
 * Verifies whether the provided text track kind string represents a visible text track
 * (i.e., subtitles or captions).
 *
 * @param textTrackKind The string representation of the text track kind.
 * @return True if the kind is the subtitles or captions type, false otherwise.
 */
fun isVisibleTextTrackKind(textTrackKind: String?): Boolean {
    // Null or any other kind string, such as metadata or chapters, yields false.
    return textTrackKind == TextTrackKind.SUBTITLES.type ||
        textTrackKind == TextTrackKind.CAPTIONS.type
}
