/*
 * Maps VOD, live and low-latency live to CMCD stream-type codes.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdStreamType(val value: String) {
    VOD("v"),
    LIVE("l"),
    LOW_LATENCY_LIVE("ll"),
}
