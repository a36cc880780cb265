/*
 * Holds an hours, minutes, seconds and frames time code in two byte layouts. encode and decode use
 * four 32-bit ints, 16 bytes in all. decodeEmsg instead reads a packed 8-byte layout.
 */
package com.valsafen.android.internal.text

import java.nio.ByteBuffer

data class TimeCode(
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
    val frames: Int
) {

    fun encode(): ByteArray {
        val output = ByteBuffer.allocate(4 * 4 /* ints */)
        output.putInt(hours)
        output.putInt(minutes)
        output.putInt(seconds)
        output.putInt(frames)
        return output.array()
    }

    companion object {
        fun decode(byteArray: ByteBuffer): TimeCode {
            return TimeCode(
                byteArray.int,
                byteArray.int,
                byteArray.int,
                byteArray.int
            )
        }

        fun decodeEmsg(byteBuffer: ByteBuffer): TimeCode {
            val hours = byteBuffer.int
            // Bytes are read as signed values, so a byte of 0xC8 becomes -56. A frames short above
            // 32767 likewise turns negative.
            val minutes = byteBuffer.get().toInt()
            val seconds = byteBuffer.get().toInt()
            val frames = byteBuffer.short.toInt()
            return TimeCode(
                hours = hours,
                minutes = minutes,
                seconds = seconds,
                frames = frames
            )
        }
    }
}
