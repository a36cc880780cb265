package com.valsafen.android.api.source

import com.google.gson.annotations.SerializedName

/**
 * The type of stream that is loaded by [TypedSource].
 */
enum class StreamType {
  /** The loaded content has a live stream without any DVR window. */
  @SerializedName("live")
  LIVE,

  /**
   * The loaded content has a live stream with a DVR window available, so it's possible for viewers
   * to access missed content while not far behind the live stream.
   */
  @SerializedName("dvr")
  DVR,

  /** The loaded content has a VOD stream. */
  @SerializedName("vod")
  VOD;

  /**
   * Returns if the streamtype is considered to be "live" (which can be either [LIVE] or [DVR]). It
   * returns `false` for [VOD].
   */
  fun isLive(): Boolean = when (this) {
    // The exhaustive when has no else branch, so adding a new stream type fails compilation here
    // until it is classified as live or not.
    LIVE, DVR -> true
    VOD -> false
  }

  companion object {
    /**
     * The stream type of the given JSON name ("live", "dvr", "vod"), or null.
     */
    @JvmStatic
    fun from(name: String): StreamType? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
  }
}
