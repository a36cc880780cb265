/*
 * Adapts the SDK's source and text-track types to Media3. It maps source types and raw text track
 * types to the MIME strings handed to ExoPlayer. It also exposes Media3 metadata entries and
 * track-group formats as read-only lists, and adds reified helpers that locate the first element
 * of a given type.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceType
import kotlin.collections.AbstractList

/**
 * Returns the mime type that we pass to ExoPlayer.
 */
val SourceType.asExoMimeType: String
  get() = when (this) {
    // Both HLS variants share the M3U8 MIME type; any other source type falls back to its own
    // mimeType string.
    SourceType.HLS, SourceType.HLSX -> MimeTypes.APPLICATION_M3U8
    SourceType.DASH -> MimeTypes.APPLICATION_MPD
    else -> this.mimeType
  }

internal val Metadata.entries: List<Metadata.Entry> get() {
  return object : AbstractList<Metadata.Entry>() {
    /**
     * The size is captured once when the list is created, while get indexes into the Metadata on
     * every call.
     */
    override val size: Int = this@entries.length()

    override fun get(index: Int): Metadata.Entry = this@entries[index]
  }
}

/**
 * Returns the first selected format.
 */
internal val TrackSelectionOverride.firstFormat: Format?
  get() {
    // An override with no selected indices yields null instead of throwing.
    val firstSelectedTrack = trackIndices.firstOrNull() ?: return null
    return mediaTrackGroup.getFormat(firstSelectedTrack)
  }

/**
 * Returns a list of formats in a track group.
 */
internal val TrackGroup.formats: List<Format>
  get() = object : AbstractList<Format>() {
    override val size: Int = this@formats.length
    override fun get(index: Int): Format = this@formats.getFormat(index)
  }

/**
 * Returns the Exo mime type based on the _raw_ text track type.
 */
internal val TextTrackType.asExoMimeType: String?
  get() = when (this) {
    // Any text track type not listed here maps to null, which callers must handle as having no
    // Media3 MIME type.
    TextTrackType.WEBVTT -> MimeTypes.TEXT_VTT
    TextTrackType.SRT -> MimeTypes.APPLICATION_SUBRIP
    TextTrackType.TTML -> MimeTypes.APPLICATION_TTML
    else -> null
  }

internal inline fun <reified R> Iterable<*>.findIsInstance(): R? {
  return firstOrNull { it is R } as R?
}

internal inline fun <reified R> Iterable<*>.indexIsInstance(): Int? {
  // indexOfFirst returns -1 when nothing matches, and takeIf turns that into null.
  return indexOfFirst { it is R }.takeIf { it >= 0 }
}
