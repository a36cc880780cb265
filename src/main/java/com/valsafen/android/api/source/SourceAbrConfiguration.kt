package com.valsafen.android.api.source

/**
 * Configuration for adaptive bitrate playback of a [TypedSource].
 * @param maxBitrate The highest adaptive bitrate (in bits per second) a user can play out.
 */
data class SourceAbrConfiguration(
  val maxBitrate: Int?
)
