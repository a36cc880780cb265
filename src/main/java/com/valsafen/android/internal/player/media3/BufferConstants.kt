package com.valsafen.android.internal.player.media3

internal object BufferConstants {
    const val HTTP_BUFFER_SIZE = 128 * 1024
    /**
     * Used by open() as the range length that replaces an open-ended range.
     */
    const val MAX_SAFE_INTEGER: Long = 0x1F_FFFF_FFFF_FFFF // 53 bits (an int64 can hold up to 63 bits) -> max value is 2^53 - 1
}
