/*
 * Lists the analytics event kinds, and Gson writes and reads each constant as the lowercase name
 * in its annotation, for example PLAY as "play".
 */
package com.valsafen.android.internal.theolive.analytics

import com.google.gson.annotations.SerializedName

enum class AnalyticsEventType {
  /**
   * Gson uses the annotation value rather than the Kotlin constant name, so renaming a constant
   * keeps its serialized name unchanged.
   */
  @SerializedName("visibilitychange")
  VISIBILITY_CHANGE,

  @SerializedName("error")
  ERROR,

  @SerializedName("qualitychange")
  QUALITY_CHANGE,

  @SerializedName("playbackratechange")
  PLAYBACK_RATE_CHANGE,

  @SerializedName("channelinfoloaded")
  CHANNEL_INFO_LOADED,

  @SerializedName("sourceloaded")
  SOURCE_LOADED,

  @SerializedName("qualities")
  QUALITIES,

  @SerializedName("exit")
  EXIT,

  @SerializedName("playing")
  PLAYING,

  @SerializedName("play")
  PLAY,

  @SerializedName("pause")
  PAUSE,

  @SerializedName("fallback")
  FALLBACK,

  /**
   * This has its own name, separate from FALLBACK, so the two events stay distinct when
   * serialized.
   */
  @SerializedName("intenttofallback")
  INTENT_TO_FALLBACK,

  @SerializedName("stallstart")
  STALL_START,

  @SerializedName("stallend")
  STALL_END,

  @SerializedName("networkerror")
  NETWORK_ERROR,

  @SerializedName("liveseek")
  LIVE_SEEK,

  @SerializedName("latencyrecoveryseek")
  LATENCY_RECOVERY_SEEK,

  @SerializedName("beacon")
  BEACON,
}
