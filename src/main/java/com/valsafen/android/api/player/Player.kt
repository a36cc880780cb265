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
 * A player of the SDK. PlayerImpl gives every member; a player made for one part alone (the
 * subtitles, the ads) gives only what that part reads, the rest throws.
 */
interface Player {
    val textTracks: TextTrackList

    /** The ads of the player's sources; PlayerImpl gives them (a player made for subtitles alone has none). */
    val ads: Ads
        get() = throw UnsupportedOperationException("this player has no ads")

    /** The playback position in seconds; PlayerImpl gives it. */
    val currentTime: Double
        get() = throw UnsupportedOperationException("this player has no playback position")
    fun setCurrentTime(time: Double): Unit = unsupported()

    fun <T : PlayerEvent<*>> addEventListener(eventType: EventType<T>, eventListener: EventListener<in T>): Unit = unsupported()
    fun <T : PlayerEvent<*>> removeEventListener(eventType: EventType<T>, eventListener: EventListener<in T>): Unit = unsupported()

    val abr: Abr get() = unsupported()
    val audioTracks: MediaTrackList<AudioQuality> get() = unsupported()
    val videoTracks: MediaTrackList<VideoQuality> get() = unsupported()
    val textTrackStyle: TextTrackStyle get() = unsupported()
    val cast: Cast get() = unsupported()
    val theoLive: TheoLive get() = unsupported()
    val network: Network get() = unsupported()
    val hespApi: HespApi get() = unsupported()
    val latencyManager: LatencyManager get() = unsupported()
    val metrics: Metrics get() = unsupported()
    val buffered: TimeRanges get() = unsupported()
    val played: TimeRanges get() = unsupported()
    val seekable: TimeRanges get() = unsupported()
    val duration: Double get() = unsupported()
    val error: String? get() = unsupported()
    val readyState: ReadyState get() = unsupported()
    val isEnded: Boolean get() = unsupported()
    val isPaused: Boolean get() = unsupported()
    val isSeeking: Boolean get() = unsupported()
    val videoWidth: Int get() = unsupported()
    val videoHeight: Int get() = unsupported()

    var source: SourceDescription?
        get() = unsupported()
        set(value) = unsupported()
    var src: String
        get() = unsupported()
        set(value) = unsupported()
    var currentProgramDateTime: Date?
        get() = unsupported()
        set(value) = unsupported()
    var playbackRate: Double
        get() = unsupported()
        set(value) = unsupported()
    var volume: Double
        get() = unsupported()
        set(value) = unsupported()
    var isMuted: Boolean
        get() = unsupported()
        set(value) = unsupported()
    var isAutoplay: Boolean
        get() = unsupported()
        set(value) = unsupported()
    var preload: PreloadType
        get() = unsupported()
        set(value) = unsupported()
    var poster: String?
        get() = unsupported()
        set(value) = unsupported()

    fun play(): Unit = unsupported()
    fun pause(): Unit = unsupported()
    fun stop(): Unit = unsupported()
    fun setAspectRatio(aspectRatio: AspectRatio): Unit = unsupported()
    fun setRenderingTarget(renderingTarget: RenderingTarget): Unit = unsupported()
    fun setCustomSurface(surface: Surface?, width: Int, height: Int): Unit = unsupported()
    fun addIntegration(integration: Integration): Unit = unsupported()
    fun removeIntegration(integration: Integration): Unit = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("only PlayerImpl gives this")
}
