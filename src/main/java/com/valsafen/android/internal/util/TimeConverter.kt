/*
 * Unit conversions between seconds and milliseconds.
 */
package com.valsafen.android.internal.util

/**
 * Converts between seconds (the player's unit) and milliseconds.
 */
object TimeConverter {
    /**
     * toLong truncates toward zero: 1.9999 s gives 1999 ms.
     */
    @JvmStatic
    fun secondsToMs(seconds: Double): Long = (seconds * 1000).toLong()

    @JvmStatic
    fun msToSeconds(ms: Long): Double = ms / 1000.0
}
