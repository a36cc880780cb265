/*
 * Contract for a playback engine: play and pause control, timing and position, tracks, readiness,
 * loading and preloading a source, and output surface, with PlayerEvent dispatch.
 * BaseContentPlayer implements part of it and throws for integrations, rendering target, custom
 * surface and invalidation, which are left to the layer above.
 */
package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.EventDispatcherWithAll
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date

internal interface ContentPlayer : EventDispatcherWithAll<PlayerEvent<*>> {
    val abr: Abr
    var aspectRatio: AspectRatio
    val audioTracks: AudioMediaTrackList
    fun addIntegration(integration: Integration)
    val buffered: TimeRanges
    var currentProgramDateTime: Date?
    var currentTime: Double
    /**
     * The callback is nullable; in BaseContentPlayer it receives null after listeners are removed
     * and tracks cleared.
     */
    fun destroy(callback: ResultCallback<Void>?)
    val duration: Double
    val error: String?
    val hespApi: HespApi
    /**
     * Nullable: BaseContentPlayer returns null for every type.
     */
    fun getIntegration(integrationType: IntegrationType): Integration?
    val latencyManager: LatencyManager
    val metrics: Metrics
    val isEnded: Boolean
    val isInvalid: Boolean
    var isMuted: Boolean
    val isPaused: Boolean
    val isSeeking: Boolean
    fun invalidatePlayer(exception: ValsaFenException)
    val videoTracks: VideoMediaTrackList
    val textTracks: TextTrackListImpl
    var playbackRate: Double
    val played: TimeRanges
    fun pause()
    fun play()
    var preload: PreloadType
    /**
     * Only stores the pair; switchToPreloaded then applies it and throws if this was never called.
     */
    fun preloadSource(source: SourceDescription, config: ValsaFenConfig)
    fun removeIntegration(integration: Integration)
    var renderingTarget: RenderingTarget
    fun reset(callback: ResultCallback<Void>?)
    /**
     * Read-only here; BaseContentPlayer changes it only through updateReadyState.
     */
    val readyState: ReadyState
    val seekable: TimeRanges
    /**
     * The source is nullable and completion is reported through the optional callback.
     */
    fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?)
    fun setCustomSurface(surface: Surface?, width: Int, height: Int)
    val source: SourceDescription?
    fun switchToPreloaded()
    var surface: Surface?
    var volume: Double
    val videoWidth: Int
    val videoHeight: Int
}
