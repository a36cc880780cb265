package com.valsafen.android.internal.player

// factories are sorted by priority; a lower value is tried first
enum class ContentPlayerType {

    FMP4,
    MEDIA_PLAYER,
    MEDIA3,
    MILLICAST,
    DUMMY,
    INVALID;

    /**
     * MILLICAST 0 is tried before MEDIA3 1, MEDIA_PLAYER 2 and FMP4 3, so declaration order does
     * not set precedence.
     */
    val priority: Int
        get() =
            when (this) {
                MILLICAST -> 0
                MEDIA3 -> 1
                MEDIA_PLAYER -> 2
                FMP4 -> 3
                DUMMY -> Int.MAX_VALUE
                INVALID -> Int.MAX_VALUE
            }
}
