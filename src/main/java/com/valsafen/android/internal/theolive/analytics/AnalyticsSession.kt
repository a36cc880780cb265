/*
 * Describes a session with the same AnalyticsData identity fields as AnalyticsEvents. It has the
 * type "session" and adds only the autoplay flag.
 */
package com.valsafen.android.internal.theolive.analytics

data class AnalyticsSession(
  override val channelId: String,
  override val sessionId: String,
  override val externalSessionId: String?,
  override val userAgent: String = AnalyticsDefaults.userAgent(),
  override val currentTime: Int = AnalyticsDefaults.currentTime(),
  override val type: String = "session",
  override val clientVersion: String = "11",
  val autoplay: Boolean,
) : AnalyticsData
