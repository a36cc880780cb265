/*
 * Declares the player's whole public surface: playback control through play, pause, stop and the
 * writable properties; read-only state such as duration, ready state and time ranges; and sub-APIs
 * for tracks, ads, casting, live channels, networking, latency and metrics. Event listeners are
 * registered per typed EventType, and its generic bound keeps them to PlayerEvent subtypes.
 */
package com.valsafen.android.api.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.network.Network
import com.valsafen.android.api.player.theolive.TheoLive
import com.valsafen.android.api.player.track.mediatrack.MediaTrackList
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.api.player.track.texttrack.TextTrackList
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import java.util.Date

/**
 * A player of the SDK; PlayerImpl gives it.
 */
interface Player {
    val textTracks: TextTrackList

    /** The ads of the player's sources. */
    val ads: Ads

    /** The playback position in seconds. */
    val currentTime: Double
    /**
     * Setter for currentTime, which is declared here as a read-only val.
     */
    fun setCurrentTime(time: Double)

    /**
     * The in-projection lets a listener for a supertype of T, such as one taking any PlayerEvent,
     * be registered for T.
     */
    fun <T : PlayerEvent<*>> addEventListener(eventType: EventType<T>, eventListener: EventListener<in T>)
    /**
     * Takes the same event type and listener pair as addEventListener.
     */
    fun <T : PlayerEvent<*>> removeEventListener(eventType: EventType<T>, eventListener: EventListener<in T>)

    val abr: Abr
    val audioTracks: MediaTrackList<AudioQuality>
    val videoTracks: MediaTrackList<VideoQuality>
    val textTrackStyle: TextTrackStyle
    val cast: Cast
    val theoLive: TheoLive
    val network: Network
    val hespApi: HespApi
    val latencyManager: LatencyManager
    val metrics: Metrics
    val buffered: TimeRanges
    val played: TimeRanges
    val seekable: TimeRanges
    val duration: Double
    val error: String?
    val readyState: ReadyState
    val isEnded: Boolean
    val isPaused: Boolean
    val isSeeking: Boolean
    val videoWidth: Int
    val videoHeight: Int

    /**
     * source is nullable while src is a non-null String; both are writable.
     */
    var source: SourceDescription?
    var src: String
    var currentProgramDateTime: Date?
    var playbackRate: Double
    var volume: Double
    var isMuted: Boolean
    var isAutoplay: Boolean
    var preload: PreloadType
    var poster: String?

    fun play()
    fun pause()
    fun stop()
    fun setAspectRatio(aspectRatio: AspectRatio)
    fun setRenderingTarget(renderingTarget: RenderingTarget)
    /**
     * The surface is nullable; its width and height are passed with it.
     */
    fun setCustomSurface(surface: Surface?, width: Int, height: Int)
    fun addIntegration(integration: Integration)
    fun removeIntegration(integration: Integration)
}
