/*
 * Maps a URL's file extension to a SourceType, and tells which types are single progressive files.
 */
package com.valsafen.android.internal.util

import android.net.Uri
import com.valsafen.android.api.source.SourceType
import java.util.Locale

/**
 * Guesses a source's type from its URL when the integrator gave none.
 */
object SourceTypeGuesser {

    /**
     * Looks at the extension of the URL's path: m3u8 is HLS, mpd is DASH, the progressive formats
     * by their own extension. Anything else is taken as MP4, which media3 plays progressively and
     * sniffs by content.
     */
    fun guessSourceTypeFromUrl(url: String): SourceType {
        // The parsed path leaves out query and fragment, so "/live/Index.M3U8?t=1" becomes
        // "/live/index.m3u8". The raw string is used only when there is no path.
        val path = (Uri.parse(url).path ?: url).lowercase(Locale.ROOT)
        // Only the last path segment counts, so a dot in a folder name is ignored. A segment with
        // no dot yields "" and thus MP4.
        return when (path.substringAfterLast('/').substringAfterLast('.', "")) {
            "m3u8", "m3u" -> SourceType.HLS
            "mpd" -> SourceType.DASH
            "mp3" -> SourceType.MP3
            "aac" -> SourceType.AAC
            "m4a" -> SourceType.M4A
            "mkv" -> SourceType.MKV
            "wav" -> SourceType.WAV
            else -> SourceType.MP4
        }
    }

    /**
     * Whether the type is a single file played as a whole (no manifest).
     */
    fun isProgressiveSourceType(type: SourceType): Boolean = when (type) {
        SourceType.MP4, SourceType.MP3, SourceType.AAC, SourceType.M4A, SourceType.MKV, SourceType.WAV -> true
        else -> false
    }
}
