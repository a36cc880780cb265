package com.valsafen.android.internal.player.media3

/**
 * Field name of the typed source.
 */
private const val FIELD_TYPED_SOURCE = "typedSource"

/**
 * Field name of the text tracks.
 */
private const val FIELD_TEXT_TRACKS = "textTracks"
