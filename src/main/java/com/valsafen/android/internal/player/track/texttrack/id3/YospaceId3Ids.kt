package com.valsafen.android.internal.player.track.texttrack.id3

object YospaceId3Ids {
  /**
   * Returns whether [id] is one of the ID3 frame IDs used by Yospace.
   */
  @JvmStatic
  fun isYospaceId3Id(id: String): Boolean = when(id) {
    "YTYP",
    "YSEQ",
    "YMID",
    "YCSP",
    "YDUR" -> true
    else -> false
  }
}
