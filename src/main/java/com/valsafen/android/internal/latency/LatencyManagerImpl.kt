/*
 * Wraps a Media3 DefaultLivePlaybackSpeedControl, which ExoPlayer drives, and also answers the
 * public LatencyManager calls. setLatencyConfiguration rebuilds the wrapped control with the
 * configured rate bounds and target offset, then replays the last live configuration into it.
 * getAdjustedPlaybackSpeed also posts a seek to the live edge when latency passes the maximum
 * offset, and tells the listeners. setPlayer must be called before latency can be read or recovery
 * seeks made.
 */
package com.valsafen.android.internal.latency

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.source.SourceType

/** Hears the seeks the latency manager makes to get back to the live edge. */
internal interface Media3LatencyManagerEventListener {
    fun onLatencyRecoverySeek()
}

internal object LatencyDefaults {
    /**
     * Offsets are in seconds, as they are multiplied by MICROS_PER_SECOND below: a target of 1 s,
     * with a recovery seek past 5 s.
     */
    val DEFAULT_HESP_LATENCY_CONFIGURATION = LatencyConfiguration(
        minimumOffset = 0.5, maximumOffset = 5.0, targetOffset = 1.0
    )
}

/**
 * The player's live playback speed control: while enabled with a latency configuration, the
 * playback rate moves between the configured minimum and maximum to hold the target offset, and a
 * latency beyond the maximum offset seeks back to the live edge.
 */
internal class LatencyManagerImpl : LatencyManager, LivePlaybackSpeedControl {
    private var player: ExoPlayer? = null
    private var configuration: LatencyConfiguration? = null
    /**
     * Holds usable defaults until a configuration arrives; it is replaced, not changed, on each
     * configuration change.
     */
    private var speedControl: LivePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder().build()
    /**
     * Kept so each rebuilt control gets the media item's live configuration again.
     */
    private var liveConfiguration: MediaItem.LiveConfiguration? = null
    private val listeners = mutableListOf<Media3LatencyManagerEventListener>()
    private var enabled = true

    fun setPlayer(player: ExoPlayer) {
        this.player = player
    }

    fun destroy() {
        listeners.clear()
        player = null
    }

    fun addEventListener(listener: Media3LatencyManagerEventListener) {
        listeners += listener
    }

    fun removeEventListener(listener: Media3LatencyManagerEventListener) {
        listeners -= listener
    }

    fun setLatencyConfiguration(type: SourceType, configuration: LatencyConfiguration?) {
        this.configuration = configuration
        // With a configuration, the rate bounds become the fallback speeds that Media3 uses when
        // the media item's live configuration sets none.
        speedControl = DefaultLivePlaybackSpeedControl.Builder().apply {
            if (configuration != null) {
                setFallbackMinPlaybackSpeed(configuration.minimumPlaybackRate.toFloat())
                setFallbackMaxPlaybackSpeed(configuration.maximumPlaybackRate.toFloat())
            }
        }.build()
        // A target of 1.0 s gives 1,000,000 µs; without a configuration, C.TIME_UNSET clears the
        // override.
        speedControl.setTargetLiveOffsetOverrideUs(
            configuration?.let { (it.targetOffset * C.MICROS_PER_SECOND).toLong() } ?: C.TIME_UNSET
        )
        liveConfiguration?.let { speedControl.setLiveConfiguration(it) }
    }

    override fun getCurrentLatency(): Double? {
        val offsetMs = player?.currentLiveOffset ?: C.TIME_UNSET
        // currentLiveOffset is in milliseconds, so 2500 gives 2.5 seconds; no player or an unknown
        // offset gives null.
        return if (offsetMs == C.TIME_UNSET) null else offsetMs / 1000.0
    }

    override fun getCurrentLatencyConfiguration(): LatencyConfiguration? = configuration

    override fun isEnabled(): Boolean = enabled

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun isMonitoringLivePlayback(): Boolean = enabled && player?.isCurrentMediaItemLive == true

    override fun setLiveConfiguration(liveConfiguration: MediaItem.LiveConfiguration) {
        this.liveConfiguration = liveConfiguration
        speedControl.setLiveConfiguration(liveConfiguration)
    }

    override fun setTargetLiveOffsetOverrideUs(liveOffsetUs: Long) {
        speedControl.setTargetLiveOffsetOverrideUs(
            configuration?.let { (it.targetOffset * C.MICROS_PER_SECOND).toLong() } ?: liveOffsetUs
        )
    }

    override fun notifyRebuffer() = speedControl.notifyRebuffer()

    override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long): Float {
        // When disabled, playback runs at normal speed and no recovery seek is made.
        if (!enabled) return 1f
        val maximumOffset = configuration?.maximumOffset
        // A maximum of 5.0 s is 5,000,000 µs, so a live offset of 6,200,000 µs triggers the seek.
        if (maximumOffset != null && liveOffsetUs > maximumOffset * C.MICROS_PER_SECOND) {
            player?.let { exoplayer ->
                Handler(exoplayer.applicationLooper).post {
                    if (player !== exoplayer) return@post
                    exoplayer.seekToDefaultPosition()
                    listeners.forEach { it.onLatencyRecoverySeek() }
                }
            }
        }
        return speedControl.getAdjustedPlaybackSpeed(liveOffsetUs, bufferedDurationUs)
    }

    override fun getTargetLiveOffsetUs(): Long = speedControl.targetLiveOffsetUs
}

/**
 * Latency manager of a player that plays nothing: no latency; it keeps the enabled flag (on by
 * default, as LatencyManagerImpl's) for the manager that takes its place.
 */
internal class InertLatencyManager : LatencyManager {
    private var enabled = true
    override fun getCurrentLatency(): Double? = null
    override fun getCurrentLatencyConfiguration(): LatencyConfiguration? = null
    override fun isEnabled(): Boolean = enabled
    override fun setEnabled(enabled: Boolean) { this.enabled = enabled }
    override fun isMonitoringLivePlayback(): Boolean = false
}
