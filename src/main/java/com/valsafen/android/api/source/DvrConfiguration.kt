package com.valsafen.android.api.source

/**
 * Plays a live stream with a seekable window of [windowSize] seconds behind the live point.
 */
data class DvrConfiguration(val windowSize: Double? = null)
