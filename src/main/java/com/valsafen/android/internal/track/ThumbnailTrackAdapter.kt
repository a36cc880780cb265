/*
 * Turns the image adaptation set of a DASH manifest into a metadata text track whose cues each
 * point at one thumbnail inside a tiled image. On each timeline update, when the track is not
 * disabled, the previous update job is cancelled and awaited. New cues are then collected on a
 * background dispatcher, starting from the last existing cue's start time, and added to the track
 * on the main thread. collectThumbnailCues walks periods and segments, reads the tile layout from
 * essential properties, and hands each segment to createThumbnailCues, which slices it row by row.
 * Errors in these jobs set the track's ready state to ERROR.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.dash.manifest.DashManifest
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.cue.VTTCue
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ThumbnailTrackAdapter(
  trackGroup: Tracks.Group,
) : TextTrackImpl.Adapter {
  val mediaTrackGroup = trackGroup.mediaTrackGroup
  val exceptionHandler = ThumbnailErrorHandler(CoroutineExceptionHandler.Key, this)
  /**
   * The Main dispatcher keeps track changes on the main thread. The SupervisorJob stops one failed
   * update from cancelling the scope, and the handler passes that update's exception to the track.
   */
  val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)
  val track: TextTrackImpl
  private var _mode: TextTrackMode
  var updateJob: Job? = null

  init {
    val format = mediaTrackGroup.getFormat(0)
    track = TextTrackImpl(
      format.id,
      TrackUids.nextTrackUid(),
      "thumbnails",
      format.language,
      TextTrackKind.METADATA.type,
      "",
      TextTrackReadyState.LOADED,
      TextTrackType.NONE,
      null,
      false,
      adapter = this
    )
    _mode = TextTrackMode.DISABLED
  }

  fun collectThumbnailCues(window: Timeline.Window, manifest: DashManifest, lastTileStartTime: Duration): List<VTTCue> =
    mutableListOf<VTTCue>().apply {
      for (i in 0 until manifest.periodCount) {
        val period = manifest.getPeriod(i)
        // Prefer the adaptation set whose id matches the track group's id, else the first image
        // set; periods with neither are skipped.
        val adaptationSet = with(period.adaptationSets) { firstOrNull { "${it.id}" == mediaTrackGroup.id } ?: return@with firstOrNull { it.type == C.TRACK_TYPE_IMAGE } } ?: continue
        val representation = adaptationSet.representations.firstOrNull() ?: continue
        val index = representation.index ?: continue
        val baseUrl = representation.baseUrls.firstOrNull()?.url ?: ""
        val tileWidth = representation.format.width
        val tileHeight = representation.format.height
        // tile layout from the first thumbnail tile property with a valid value, a single thumbnail otherwise
        val (amountOfHorizontalThumbnails, amountOfVerticalThumbnails) = representation.essentialProperties
          .firstNotNullOfOrNull {
            if (it.schemeIdUri.equals(THUMBNAIL_TILE_SCHEME_ID_URI, ignoreCase = true) || it.schemeIdUri.equals(
                INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS, ignoreCase = true)
            ) {
              // The whole value must read columns x rows, so "5x4" gives 5 columns and 4 rows. A
              // value that doesn't match, or is rejected, makes this property yield null so the
              // next property is tried.
              THUMBNAIL_DIMENSION_REGEX.matchEntire(it.value ?: "")?.destructured
                ?.let { (x, y) -> tileLayoutOrNull(x, y, tileWidth, tileHeight) }
            } else {
              null
            }
          } ?: (1 to 1)

        val periodStartTime = period.startMs.milliseconds
        // This holds the period's end instant (start plus duration), or infinite when the duration
        // is unset; segment end times are capped to it below.
        val periodDuration = manifest.getPeriodDurationMs(i).let {
          if (it == C.TIME_UNSET) Duration.INFINITE else periodStartTime + it.milliseconds
        }
        val periodDurationInUs = manifest.getPeriodDurationUs(i)
        val firstSegmentIndex = index.getFirstAvailableSegmentNum(periodDurationInUs, window.currentUnixTimeMs)
        // The end is exclusive: the first available segment number plus the available count, both
        // taken at the window's current wall-clock time.
        val lastSegmentIndex = firstSegmentIndex + index.getAvailableSegmentCount(periodDurationInUs, window.currentUnixTimeMs)

        for (segmentIndex in firstSegmentIndex until lastSegmentIndex) {
          val segmentStartTime = periodStartTime + index.getTimeUs(segmentIndex).microseconds
          val segmentDurationInUs = index.getDurationUs(segmentIndex, periodDurationInUs)
            .takeUnless { it == C.TIME_UNSET } ?: break
          val segmentDuration = segmentDurationInUs.microseconds
          // the media segment is the tiled image
          val segmentEndTime = (segmentStartTime + segmentDuration).coerceAtMost(periodDuration)
          // Segments ending before lastTileStartTime are skipped, so a later update only adds cues
          // from the newest existing tile onward.
          if (segmentEndTime < lastTileStartTime) {
            continue
          }
          val url = index.getSegmentUrl(segmentIndex).resolveUriString(baseUrl)
          addAll(
            createThumbnailCues(
              tileStartTime = segmentStartTime.toDouble(DurationUnit.SECONDS),
              tileEndTime = segmentEndTime.toDouble(DurationUnit.SECONDS),
              tileURL = url,
              tileWidth = tileWidth,
              tileHeight = tileHeight,
              amountOfHorizontalThumbnails = amountOfHorizontalThumbnails,
              amountOfVerticalThumbnails = amountOfVerticalThumbnails,
              defaultSegmentDuration = segmentDuration.toDouble(DurationUnit.SECONDS),
            )
          )
        }
      }
    }

  // A tile layout holds at least one thumbnail per row and column, each spanning at least one pixel of the tile
  private fun tileLayoutOrNull(x: String, y: String, tileWidth: Int, tileHeight: Int): Pair<Int, Int>? {
    val columns = x.toIntOrNull() ?: return null
    val rows = y.toIntOrNull() ?: return null
    // For example, "10x0" is rejected, as is a layout with more columns than the tile has pixels.
    if (columns !in 1..tileWidth || rows !in 1..tileHeight) return null
    // The product is checked as a Long so thumbnailCount in createThumbnailCues cannot overflow
    // Int.
    if (columns.toLong() * rows > Int.MAX_VALUE) return null
    return columns to rows
  }

  // Splits a tiled image into one cue per thumbnail; each cue's JSON content holds the image URL
  fun createThumbnailCues(
    tileStartTime: Double,
    tileEndTime: Double,
    tileURL: String,
    tileWidth: Int,
    tileHeight: Int,
    amountOfHorizontalThumbnails: Int,
    amountOfVerticalThumbnails: Int,
    defaultSegmentDuration: Double
  ): List<VTTCue> {
    // Worked example: a 1000x600 tile with a 5x4 layout and a 20 s segment gives 20 thumbnails of
    // 200x150 pixels, each lasting 1 s.
    val thumbnailCount = amountOfHorizontalThumbnails * amountOfVerticalThumbnails
    val thumbnailWidth = (tileWidth.toDouble() / amountOfHorizontalThumbnails)
    val thumbnailHeight = (tileHeight.toDouble() / amountOfVerticalThumbnails)
    val width = thumbnailWidth.roundToInt()
    val height = thumbnailHeight.roundToInt()
    val thumbnailDuration = defaultSegmentDuration / thumbnailCount.toDouble()

    // A single thumbnail uses the tile URL without a fragment and lasts the full segment duration.
    if (thumbnailCount == 1) {
      val data = JSONObject(mapOf("content" to tileURL))
      return listOf(
        VTTCue(
          "",
          startTime = tileStartTime,
          endTime = tileStartTime + (thumbnailDuration),
          content = data
        )
      )
    }

    val cues = ArrayList<VTTCue>(thumbnailCount)
    for (y in 0 until amountOfVerticalThumbnails) {
      for (x in 0 until amountOfHorizontalThumbnails) {
        // Thumbnails run in row-major order: with 5 columns, y=1, x=2 is index 7, which in the
        // example above starts 7 s after tileStartTime.
        val startTime = ((y * amountOfHorizontalThumbnails + x) * thumbnailDuration) + tileStartTime
        val endTime = startTime + thumbnailDuration
        val xOffset = (x * thumbnailWidth).roundToInt()
        val yOffset = (y * thumbnailHeight).roundToInt()
        // The xywh media fragment names the thumbnail's pixel rectangle within the tile image.
        val cueURL = tileURL + "#xywh=$xOffset,$yOffset,$width,$height"
        val data = JSONObject(mapOf("content" to cueURL))
        cues.add(VTTCue("", startTime = startTime, endTime = endTime, content = data))
        // thumbnails past the end of the tile are not added
        if (endTime >= tileEndTime) {
          return cues
        }
      }
    }
    return cues
  }

  override var mode: TextTrackMode
    get() = _mode
    set(mode) {
      // Setting the same mode fires no change notification.
      if (_mode == mode) {
        return
      }
      _mode = mode
      track.change()
    }

  fun handleTimeLineUpdate(window: Timeline.Window) {
    val manifest = window.manifest
    // Only DASH manifests are handled, and nothing is collected while the track's mode is
    // disabled.
    if (manifest !is DashManifest || track.mode == TextTrackMode.DISABLED) {
      return
    }

    val previousUpdateJob = updateJob
    previousUpdateJob?.cancel()

    updateJob = scope.launch {
      // Joining the cancelled previous job keeps updates in sequence, so lastTileStartTime is read
      // only after that job has finished or been cancelled.
      previousUpdateJob?.join()
      // Existing cue times are in seconds; with no cues, every available segment is collected.
      val lastTileStartTime = track.cues.asList().lastOrNull()?.startTime?.seconds ?: 0.seconds
      // Cue collection runs on the Default dispatcher, and the cues are added back on Main.
      val cues = withContext(Dispatchers.Default) {
        collectThumbnailCues(window, manifest, lastTileStartTime)
      }
      track.addCues(cues)
    }
  }

  fun removeCuesBefore(minimumEndTime: Double) {
    // Removal runs on the main-thread scope, the same context that adds cues.
    scope.launch {
      track.removeCuesBefore(minimumEndTime)
    }
  }

  fun destroy() {
    // Once the scope is cancelled, jobs launched by later handleTimeLineUpdate or removeCuesBefore
    // calls never run.
    updateJob?.cancel()
    scope.cancel()
  }
}
