/*
 * Lists the three ways adaptive bitrate selection can pick the quality to start with.
 */
package com.valsafen.android.api.abr

/**
 * Which quality the player starts with: PERFORMANCE the lowest, QUALITY the highest, BANDWIDTH
 * the best that fits the given bitrate.
 */
enum class AbrStrategyType {
    PERFORMANCE,
    QUALITY,
    BANDWIDTH,
}
