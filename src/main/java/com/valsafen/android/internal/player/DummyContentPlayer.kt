/*
 * A ContentPlayer that never loads or renders media. It keeps playback state in private fields,
 * and its setters and play, pause, reset and setSource update that state and dispatch matching
 * player events through the inherited dispatcher. Media queries return fixed empty values: no time
 * ranges, zero video size and a HAVE_NOTHING ready state. Integration and preload calls do
 * nothing. setSource and destroy both call reset first and do their own work in its callback,
 * which reset runs synchronously once state is cleared.
 */
package com.valsafen.android.internal.player

import android.content.Context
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
import com.valsafen.android.internal.abr.AbrImpl
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.player.CurrentSourceChangeEventImpl
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.SeekingEventImpl
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.hesp.EmptyHespApi
import com.valsafen.android.internal.latency.InertLatencyManager
import com.valsafen.android.internal.metrics.InertMetrics
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import java.util.Date

/**
 * Events go to listeners registered on the inherited dispatcher, and destroy removes all of them.
 */
internal class DummyContentPlayer : DefaultEventDispatcher<PlayerEvent<*>>(), ContentPlayer {

    override val abr: Abr = AbrImpl()

    override val buffered: TimeRanges
        get() = TimeRangesImpl.empty()

    private var _currentProgramDateTime: Date? = null
    override var currentProgramDateTime: Date?
        get() = _currentProgramDateTime
        set(value) {
            _currentProgramDateTime = value
            // Setting a program date time counts as a seek, and isSeeking stays true until reset
            // because no other code clears it. The event carries the unchanged currentTime, not a
            // time derived from the date.
            _seeking = true
            dispatchEvent(SeekingEventImpl(Date(), currentTime))
        }

    private var _currentTime: Double = 0.0
    override var currentTime: Double
        get() = _currentTime
        set(value) {
            _currentTime = value
            // Setting currentTime to 12.5 stores 12.5, sets isSeeking and dispatches a seeking
            // event at 12.5. Values are not range-checked, so negative or NaN times are stored as
            // given.
            _seeking = true
            dispatchEvent(SeekingEventImpl(Date(), value))
        }

    /**
     * NaN stands for an unknown duration, and reset restores it.
     */
    private var _duration: Double = Double.NaN
    override val duration: Double
        get() = _duration

    override val hespApi: HespApi = EmptyHespApi()
    override val metrics: Metrics = InertMetrics()
    override val latencyManager: LatencyManager = InertLatencyManager()

    private var invalid: Boolean = false
    override val isInvalid: Boolean
        get() = invalid

    override fun invalidatePlayer(exception: ValsaFenException) {
        // The invalid flag is never cleared again, not even by reset, while the stored exception
        // backs the error message only until reset clears it.
        invalid = true
        _error = exception
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    private var _muted: Boolean = false
    override var isMuted: Boolean
        get() = _muted
        set(value) {
            _muted = value
            // Muting dispatches a volume change that carries the unchanged volume, so listeners
            // must read isMuted to see what changed.
            dispatchEvent(VolumeChangeEventImpl(Date(), currentTime, volume))
        }

    private var _paused: Boolean = true
    override val isPaused: Boolean
        get() = _paused

    private var _playbackRate: Double = 1.0
    override var playbackRate: Double
        get() = _playbackRate
        set(value) {
            _playbackRate = value
            // Any rate, including zero or a negative value, is stored and dispatched without
            // checks.
            dispatchEvent(RateChangeEventImpl(Date(), currentTime, value))
        }

    override var preload: PreloadType = PreloadType.NONE

    private var _seeking: Boolean = false
    override val isSeeking: Boolean
        get() = _seeking

    override val played: TimeRanges
        get() = TimeRangesImpl.empty()
    override val seekable: TimeRanges
        get() = TimeRangesImpl.empty()

    private var _volume: Double = 1.0
    override var volume: Double
        get() = _volume
        set(value) {
            _volume = value
            dispatchEvent(VolumeChangeEventImpl(Date(), currentTime, value))
        }

    override var aspectRatio: AspectRatio = AspectRatio.FIT

    override val audioTracks = AudioMediaTrackList()
    override val videoTracks = VideoMediaTrackList()
    override val textTracks = TextTrackListImpl()

    override var renderingTarget: RenderingTarget
        get() = RenderingTarget.SURFACE_VIEW
        set(value) {}

    override var surface: Surface? = null

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        // Width and height are ignored, and only the surface reference is kept.
        this.surface = surface
    }

    override val isEnded: Boolean
        get() = false

    override val error: String?
        get() = _error?.message

    private var _error: ValsaFenException? = null

    override val videoHeight: Int
        get() = 0

    override val videoWidth: Int
        get() = 0

    override fun addIntegration(integration: Integration) {}

    override fun removeIntegration(integration: Integration) {}

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null
    }

    override fun destroy(callback: ResultCallback<Void>?) {
        // Reset clears state and then runs this block synchronously, so listeners are removed
        // after the state is cleared and the caller is notified last.
        reset { _ ->
            removeAllEventListeners()
            callback?.onResult(null)
        }
    }

    override fun pause() {
        // This guard makes pause idempotent, so pausing an already paused player dispatches no
        // event.
        if (_paused) {
            return
        }
        _paused = true
        dispatchEvent(PauseEventImpl(Date(), currentTime))
    }

    override fun play() {
        // Likewise, play on a player that is already playing dispatches nothing.
        if (!_paused) {
            return
        }
        _paused = false
        dispatchEvent(PlayEventImpl(Date(), currentTime))
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {}
    override fun switchToPreloaded() {}

    override val readyState: ReadyState
        get() = ReadyState.HAVE_NOTHING

    private var _source: SourceDescription? = null
    override val source: SourceDescription?
        get() = _source

    /**
     * Clears the per-source state without dispatching events. The invalid flag, volume, mute,
     * rate, preload, aspect ratio and surface keep their values.
     */
    override fun reset(callback: ResultCallback<Void>?) {
        _currentTime = 0.0
        _currentProgramDateTime = null
        _duration = Double.NaN
        _error = null
        _paused = true
        _seeking = false
        _source = null

        callback?.onResult(null)
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        reset { _ ->
            _source = source
            // The first entry of the description's sources list becomes the current source. It is
            // null when the description is null, its list is null or the list is empty.
            val preferredSource = source?.sources?.firstOrNull()
            // The current-source event is dispatched before the source-change event, and both come
            // after reset, so listeners observe cleared state holding the new source.
            dispatchEvent(CurrentSourceChangeEventImpl(preferredSource))
            dispatchEvent(SourceChangeEventImpl(Date(), source))
            callback?.onResult(null)
        }
    }

    internal object DummyContentPlayerFactory : ContentPlayerFactory {
        override val contentPlayerType: ContentPlayerType
            get() {
            return ContentPlayerType.DUMMY
        }

        override fun canPlaySource(source: SourceDescription): Boolean {
            return false // Dummy player cannot play any sources
        }

        override fun createPlayer(context: Context, viewsHolder: RenderingTargetController, config: ValsaFenConfig, lifecycleManager: LifecycleManager, network: NetworkManager): ContentPlayer {
            // Every argument is ignored, and each call returns a new, independent player with
            // default state.
            return DummyContentPlayer()
        }
    }
}
