package com.valsafen.android.internal.player.track.texttrack.id3

/**
 * Returns whether [id] is one of the ID3 frame IDs used by Yospace.
 */
fun isYospaceId3Id(id: String): Boolean = when(id) {
  "YTYP",
  "YSEQ",
  "YMID",
  "YCSP",
  "YDUR" -> true
  else -> false
}
