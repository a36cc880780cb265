/*
 * Averages playback measurements within one CMCD player state and turns them into a CMCDState
 * snapshot. The constructor takes the active quality id of the first video track and of the first
 * enabled audio track, and notes a wall-clock timestamp and a monotonic start time. Each call to
 * updateMeasurement that has a usable sample raises weight and folds the sample into running
 * means. build reports the time spent in the state, and adds the means only once at least one
 * sample has counted. cloneAndReset starts a fresh tracker for the same state, reason and player.
 */
package com.valsafen.android.internal.cmcd

import android.os.SystemClock

import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.player.ContentPlayer

internal class CmcdStateTracker(
    var cmcdStateType: CmcdPlayerState,
    var reason: String? = null,
    var error: String? = null,
    var player: ContentPlayer,
) {
  /**
   * Number of samples folded into the means; while it is zero, build leaves every measurement
   * field unset.
   */
  private var weight = 0
  private var latency: Double = 0.0
  private var measuredThroughput: Double = 0.0
  private var targetBufferLength: Double = 0.0
  /**
   * Nullable, and updateMeasurement skips any sample while it is null; it starts at 0.0, so the
   * first sample replaces it outright.
   */
  private var bufferLength: Double? = 0.0
  var videoTrackId: String? = null
  var audioTrackId: String? = null

  init {
    val firstVideoTrack = player.videoTracks.firstOrNull()
    if (firstVideoTrack != null && firstVideoTrack.activeQuality is VideoQuality) {
      videoTrackId = (firstVideoTrack.activeQuality as VideoQuality).id
    }
    val enabledAudioTracks = player.audioTracks.filter { it.isEnabled }
    val firstAudioTrack = enabledAudioTracks.firstOrNull()
    if (firstAudioTrack != null && firstAudioTrack.activeQuality is AudioQuality) {
      audioTrackId = (firstAudioTrack.activeQuality as AudioQuality).id
    }
  }

  /**
   * Wall-clock time is used for the reported timestamp, while the monotonic elapsedRealtime is
   * used for duration so clock changes do not skew it.
   */
  private var timestamp = System.currentTimeMillis()
  private var stateStartTime = SystemClock.elapsedRealtime()

  internal fun build(): CMCDState {
    val state = CMCDState(
        playbackState = cmcdStateType.value,
        timestamp = timestamp,
        activeVideoTrack = videoTrackId,
        activeAudioTrack = audioTrackId,
        duration = SystemClock.elapsedRealtime() - stateStartTime,
        reason = reason,
        error = error
    )

    if (weight > 0) {
      state.bufferLength = bufferLength?.let { it.hectoRound() }
      state.targetBufferLength = targetBufferLength.hectoRound()

      val buffer = latency.hectoRound()
      // A rounded latency or bandwidth of zero or less is reported as null, not as zero.
      state.latency = if (buffer > 0) buffer else null

      val bandwidth = measuredThroughput.hectoRound()
      state.bandwidthEstimate = if (bandwidth > 0) bandwidth else null

      state.weight = weight
    }

    return state
  }

  /**
   * The copy drops error and all samples, and reads the track ids, timestamp and start time again.
   */
  fun cloneAndReset(): CmcdStateTracker {
    return CmcdStateTracker(cmcdStateType, reason, player = player)
  }

  fun updateMeasurement() {
    val latencyManager = player.latencyManager
    val bandwidthEstimate = player.metrics.currentBandwidthEstimate
    val latency = latencyManager.currentLatency
    val bufferLength = calculateRemainingBuffer(player)

    // A sample counts only with a positive bandwidth estimate and with both a current latency and
    // a latency configuration present.
    if (bandwidthEstimate > 0 && latency != null && latencyManager.currentLatencyConfiguration != null && this.bufferLength != null) {
      weight++
      // incremental calculation of current bufferLength and target buffer
      this.bufferLength = this.bufferLength!! + (bufferLength - this.bufferLength!!) / weight
      // Incremental mean: with weight 2, an old mean of 3000 and a targetOffset of 4, the result
      // is 3000 + (4000 - 3000) / 2 = 3500.
      this.targetBufferLength = this.targetBufferLength + ((latencyManager.currentLatencyConfiguration!!.targetOffset * 1000) - this.targetBufferLength) / weight
      this.latency = this.latency + ((latency * 1000) - this.latency) / weight
      // Throughput is the bandwidth estimate divided by 1000, averaged the same way.
      this.measuredThroughput = this.measuredThroughput + (bandwidthEstimate / 1000 - this.measuredThroughput) / weight
    }
  }
}
