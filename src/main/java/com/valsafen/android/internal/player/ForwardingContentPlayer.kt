package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventListener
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
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date

@Suppress("detekt.TooManyFunctions")
/**
 * A ContentPlayer that has the ability to forward all its property as well as event listeners to some other ContentPlayer that is set to it.
 *
 * Meant as a base class for other player implementation.
 *
 * The default implementation forwards all properties, functions and event listeners to the inner ContentPlayer. However, one can use the provided hook functions to alter some/all of this behavior.
 */
internal open class ForwardingContentPlayer(
    var player: ContentPlayer,
    val forwardEvents: Boolean = true
): DefaultEventDispatcher<PlayerEvent<*>>(), ContentPlayer {

    /**
     * Set only when the destroy callback runs, so it stays false while the inner player is still
     * destroying.
     */
    var isDestroyed: Boolean = false
        private set

    /**
     * This is one shared instance, so the same listener reference that was added in init can be
     * removed in destroy.
     */
    val forwardPlayerEvent: EventListener<PlayerEvent<*>> = EventListener<PlayerEvent<*>> { event ->
        // hook when event gets forwarded
        val forwardingHandled = handleForwardedPlayerEvent(event)
        if (!forwardingHandled) {
            // Events are dispatched synchronously, so listeners on this player run within the
            // inner player's dispatch.
            dispatchEventSync(event)
        }
    }

    init {
        // redirect player events
        if (forwardEvents) {
            // Registration happens in the constructor. Subclass state is not yet initialised if
            // handleForwardedPlayerEvent is overridden and an event arrives during construction.
            player.addAllEventListener(forwardPlayerEvent)
        }
    }

    /**
     * These are read once at construction. Assigning a new value to player later does not update
     * them.
     */
    override val audioTracks: AudioMediaTrackList = player.audioTracks
    override val videoTracks: VideoMediaTrackList = player.videoTracks
    override val textTracks: TextTrackListImpl = player.textTracks

    override val isInvalid: Boolean
        get() = player.isInvalid

    /**
     * Not called from any method shown here, so forwarding calls still reach the inner player
     * after destroy.
     */
    fun ensureNotDestroyed() {
        if (isDestroyed) {
            throw IllegalStateException("Must not be destroyed")
        }
    }

    override fun addIntegration(integration: Integration) {
        player.addIntegration(integration)
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? = player.getIntegration(integrationType)

    override val abr: Abr
        get() = player.abr

    override var aspectRatio: AspectRatio
        get() = player.aspectRatio
        set(value) {
            player.aspectRatio = value
        }

    override val buffered: TimeRanges
        get() = player.buffered

    override var currentProgramDateTime: Date?
        get() = player.currentProgramDateTime
        set(value) {
            player.currentProgramDateTime = value
        }

    override var currentTime: Double
        get() = player.currentTime
        set(value) {
            player.currentTime = value
        }

    override val duration: Double
        get() = player.duration

    override val error: String?
        get() = player.error

    override val hespApi: HespApi
        get() = player.hespApi

    override val latencyManager: LatencyManager
        get() = player.latencyManager

    override val metrics: Metrics
        get() = player.metrics


    override var playbackRate: Double
        get() = player.playbackRate
        set(value) {
            player.playbackRate = value
        }

    override val played: TimeRanges
        get() = player.played

    override var preload: PreloadType
        get() = player.preload
        set(value) {
            player.preload = value
        }

    override val readyState: ReadyState
        get() = player.readyState

    override var renderingTarget: RenderingTarget
        get() = player.renderingTarget
        set(value) {
            player.renderingTarget = value
        }

    override val seekable: TimeRanges
        get() = player.seekable

    override val source: SourceDescription?
        get() = player.source

    override var surface: Surface?
        get() = player.surface
        set(value) {
            player.surface = value
        }

    override val videoHeight: Int
        get() = player.videoHeight

    override val videoWidth: Int
        get() = player.videoWidth

    override var volume: Double
        get() = player.volume
        set(value) {
            player.volume = value
        }

    override fun invalidatePlayer(exception: ValsaFenException) {
        player.invalidatePlayer(exception)
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        player.setCustomSurface(surface, width, height)
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        player.setSource(source, config, callback)
    }

    override fun switchToPreloaded() {
        player.switchToPreloaded()
    }

    override fun removeIntegration(integration: Integration) {
        player.removeIntegration(integration)
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun reset(callback: ResultCallback<Void>?) {
        player.reset(callback)
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        player.preloadSource(source, config)
    }

    override val isEnded: Boolean
        get() = player.isEnded
    override var isMuted: Boolean
        get() = player.isMuted
        set(value) {
            player.isMuted = value
        }
    override val isPaused: Boolean
        get() = player.isPaused
    override val isSeeking: Boolean
        get() = player.isSeeking

    /**
     * Final so that a plain destroy always goes through the two-argument overload, which
     * subclasses can override.
     */
    final override fun destroy(callback: ResultCallback<Void>?) {
        destroy(false, callback)
    }

    /**
     * Detaches forwarding from the inner player and then invokes the callback.
     * Unless [detachOnly] is set, the inner player is destroyed first.
     */
    open fun destroy(detachOnly: Boolean = false, callback: ResultCallback<Void>?) {
        // handle event/callback
        val resultCallback: ResultCallback<Void> = ResultCallback { _ ->
            isDestroyed = true
            // The forwarding listener is removed from whatever player refers to at callback time.
            // If player was reassigned, the listener may stay on the original inner player.
            removeAllEventListeners()
            if (forwardEvents) {
                player.removeAllEventListener(forwardPlayerEvent)
            }
            if (callback != null) {
                callback.onResult(null)
            }
        }

        if (detachOnly) {
            // In detach-only mode the inner player keeps running and only loses this wrapper's
            // listener.
            resultCallback.onResult(null)
        } else {
            // Cleanup waits for the inner player's destroy callback. If it never calls back,
            // isDestroyed stays false and listeners remain attached.
            player.destroy(resultCallback)
        }
    }

    /**
     * Hook for events that are forwarded by the inner ContentPlayer.
     *
     * If this function returns true, the event is considered handled and is not dispatched by this player, else it is dispatched as is.
     *
     * By default, this function returns false and thus the default event forwarding kicks in.
     */
    open fun handleForwardedPlayerEvent(event: PlayerEvent<*>): Boolean {
        // Subclasses return true to swallow or replace an event. Unhandled events are
        // re-dispatched unchanged to this player's listeners.
        return false
    }
}
