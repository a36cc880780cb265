/*
 * One analytics event with its type, sequence number, playback time and optional payload.
 */
package com.valsafen.android.internal.theolive.analytics

data class AnalyticsEvent(
  val type: AnalyticsEventType,
  val sequenceNumber: Int,
  val currentTime: Double,
  val extra: Any?,
)
