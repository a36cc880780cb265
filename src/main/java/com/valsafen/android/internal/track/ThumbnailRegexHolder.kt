package com.valsafen.android.internal.track

internal const val THUMBNAIL_TILE_SCHEME_ID_URI = "http://dashif.org/guidelines/thumbnail_tile"

/*
 * Some sample streams use this invalid scheme id instead of the one above
 */
internal const val INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS = "http://dashif.org/thumbnail_tile"

/**
 * Matches the whole property value as columns x rows, for example "10x1". Any other value yields
 * no layout.
 */
internal val THUMBNAIL_DIMENSION_REGEX by lazy {
  "^(\\d+)x(\\d+)$".toRegex()
}
