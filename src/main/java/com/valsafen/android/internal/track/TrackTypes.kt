/*
 * Maps text track kinds to media3 track type numbers, adding two custom types, and hands out
 * quality ids.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import com.valsafen.android.api.player.track.texttrack.TextTrackKind

const val TRACK_TYPE_CHAPTERS = 10001
const val TRACK_TYPE_THUMBNAILS = 10002

/**
 * Only CHAPTERS, or METADATA labeled exactly "thumbnails", get custom types; a null kind or label
 * gives C.TRACK_TYPE_TEXT.
 */
fun getTextTrackType(kind: TextTrackKind?, label: String?) = when (kind) {
    TextTrackKind.CHAPTERS -> TRACK_TYPE_CHAPTERS
    TextTrackKind.METADATA -> when (label) {
        "thumbnails" -> TRACK_TYPE_THUMBNAILS
        else -> C.TRACK_TYPE_TEXT
    }
    else -> C.TRACK_TYPE_TEXT
}

/**
 * The first id returned is 1.
 */
private var qualityIdCounter = 0
fun nextQualityId() = ++qualityIdCounter
