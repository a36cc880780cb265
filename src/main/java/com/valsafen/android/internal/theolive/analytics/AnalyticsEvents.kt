/*
 * Batches the events list with the channel, the session ids and playback measurements.
 * AnalyticsDefaults fills the user agent and current time, and the type is fixed to "events".
 */
package com.valsafen.android.internal.theolive.analytics

data class AnalyticsEvents(
  override val channelId: String,
  override val sessionId: String,
  override val externalSessionId: String?,
  override val userAgent: String = AnalyticsDefaults.userAgent(),
  override val currentTime: Int = AnalyticsDefaults.currentTime(),
  override val type: String = "events",
  override val clientVersion: String = "11",
  val userId: String,
  val latency: Double?,
  val weightedAverageBandwidth: Long?,
  val rtt: Long,
  val weightedAverageBufferSize: Double?,
  val paused: Boolean,
  val events: List<AnalyticsEvent>,
) : AnalyticsData
