package com.valsafen.android.internal.hesp

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.SystemClock
import androidx.media3.common.util.UnstableApi
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** The uid of the one period of a HESP live timeline. */
const val PERIOD_UID = "hesp-live-period"

/**
 * Media time 0 of a presentation on the wall clock: the manifest's creation date less the media
 * time the presentation had at that date.
 */
internal fun calculatePresentationEpochStart(presentation: Presentation): Duration =
  presentation.parent.creationDate.time.toDuration(DurationUnit.MILLISECONDS) -
    presentation.currentTime.toNumber().toDuration(DurationUnit.SECONDS)

@OptIn(UnstableApi::class)
internal class HespLiveTimeline @Throws(Exception::class) constructor(
  private val mediaItem: MediaItem,
  private val manifest: HespManifest,
  private val latencyCalculator: LivePointTracker,
) : Timeline() {
  /**
   * Throws if the manifest has no presentations; only the first one is used.
   */
  private val presentation: Presentation = manifest.presentations[0]
  private val mediaToEpochOffset: Duration = calculatePresentationEpochStart(presentation)
  /**
   * Availability duration is a scaled integer, e.g. value 30000 with scale 1000 gives a 30 second
   * window.
   */
  private val windowDuration: Duration = (manifest.availabilityDuration.value.toDouble() / manifest.availabilityDuration.scale).toDuration(DurationUnit.SECONDS)
  /**
   * Construction fails when the server time is not yet known.
   */
  private val windowEnd: Duration = latencyCalculator.estimatedServerCurrentTime() ?: throw Exception("Invalid")
  /**
   * The window ends at the estimated server time and extends back by the availability duration.
   */
  private val windowStart: Duration = windowEnd - windowDuration
  /** Device elapsed realtime at which the window end was estimated. */
  private val windowEndElapsedRealtimeMs: Long = SystemClock.DEFAULT.elapsedRealtime()

  override fun getWindowCount(): Int {
    return 1
  }

  override fun getWindow(
    windowIndex: Int,
    window: Window,
    defaultPositionProjectionUs: Long,
  ): Window {
    return window.set(
      PERIOD_UID,
      mediaItem,
      manifest,
      C.TIME_UNSET,
      (windowStart + mediaToEpochOffset).toLong(DurationUnit.MILLISECONDS),
      // offset between the epoch-based window end and the device's elapsed realtime
      (windowEnd + mediaToEpochOffset).toLong(DurationUnit.MILLISECONDS) - windowEndElapsedRealtimeMs,
      false,
      true,
      mediaItem.liveConfiguration,
      windowDuration.toLong(DurationUnit.MICROSECONDS),
      windowDuration.toLong(DurationUnit.MICROSECONDS),
      0,
      0,
      windowStart.toLong(DurationUnit.MICROSECONDS)
    )
  }

  override fun getPeriodCount(): Int {
    return 1
  }

  override fun getPeriod(
    periodIndex: Int,
    period: Period,
    setIds: Boolean,
  ): Period {
    val id = if (setIds) PERIOD_UID else null
    return period.set(
      id,
      id,
      0,
      C.TIME_UNSET,
      -windowStart.toLong(DurationUnit.MICROSECONDS)
    )
  }

  override fun getIndexOfPeriod(uid: Any): Int {
    // Only the shared constant identifies the single period; any other uid gives C.INDEX_UNSET.
    return if ((PERIOD_UID == uid)) 0 else C.INDEX_UNSET
  }

  override fun getUidOfPeriod(periodIndex: Int): Any {
    return PERIOD_UID
  }
}
