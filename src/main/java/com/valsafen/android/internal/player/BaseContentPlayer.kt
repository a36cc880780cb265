/*
 * Base for content players that tracks readiness and media track lists and turns each readiness
 * change into player events. The one-time loadedmetadata and loadeddata events are gated by flags
 * that only reset clears, so they fire again for the next source. The canplay and canplaythrough
 * events fire each time readiness rises past their threshold. Integrations, rendering target,
 * custom surface and invalidation throw through throwShouldBeHandledAboveContentPlayer, so a
 * wrapping layer must intercept them. preloadSource must run before switchToPreloaded.
 */
package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date

/**
 * Base class for content players. Integrations, the rendering target and custom surfaces
 * must be handled above the content player and throw here.
 * @property isInvalid Whether the player is invalid.
 */
internal abstract class BaseContentPlayer : DefaultEventDispatcher<PlayerEvent<*>>(), ContentPlayer {

    /**
     * Fixed at false; nothing here ever changes it.
     */
    override val isInvalid: Boolean = false
    private var preloadedSource: SourceDescription? = null
    private var preloadedConfig: ValsaFenConfig? = null
    /**
     * Set once LOADEDMETADATA has been dispatched, so later rises to metadata do not repeat it;
     * only reset clears it, destroy does not.
     */
    private var loadedMetadataFired = false
    private var loadedDataFired = false

    override val audioTracks = AudioMediaTrackList()
    override val videoTracks: VideoMediaTrackList = VideoMediaTrackList()
    override val textTracks: TextTrackListImpl = TextTrackListImpl()
    override var aspectRatio: AspectRatio = AspectRatio.FIT

    /**
     * Changed only through updateReadyState, so each new value comes with its events.
     */
    final override var readyState = ReadyState.HAVE_NOTHING
        private set

    override fun addIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    override fun removeIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Unlike add and remove, lookup does not throw; it always reports no integration.
     */
    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null // no integrations supported
    }

    override var renderingTarget: RenderingTarget
        get() = throwShouldBeHandledAboveContentPlayer()
        set(renderingTarget) {
            throwShouldBeHandledAboveContentPlayer()
        }

    override fun invalidatePlayer(exception: ValsaFenException){
        throwShouldBeHandledAboveContentPlayer()
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        preloadedSource = source
        preloadedConfig = config
    }

    /**
     * Clearing the flags lets the next source fire loadedmetadata and loadeddata again; the
     * preloaded source and config are kept.
     */
    override fun reset(callback: ResultCallback<Void>?){
        loadedMetadataFired = false
        loadedDataFired = false
        updateReadyState(ReadyState.HAVE_NOTHING)
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        callback?.onResult(null)
    }


    /**
     * Listeners are removed first, so the track clearing that follows notifies no one; readyState
     * and the one-time flags are left as they are.
     */
    override fun destroy(callback: ResultCallback<Void>?) {
        removeAllEventListeners()
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        callback?.onResult(null)
    }

    override fun switchToPreloaded() {
        // Copied into locals so the null checks smart-cast the mutable properties.
        val preloadedSource = preloadedSource
        if (preloadedSource == null) {
            throw IllegalStateException("Preloaded source is null. Did you forget to call preloadSource() before?")
        }
        val preloadedConfig = preloadedConfig
        if (preloadedConfig == null) {
            throw IllegalStateException("Preloaded ValsaFenConfig is null. Did you forget to call preloadSource() before?")
        }
        // The empty lambda drops the setSource result; the preloaded pair stays stored, so
        // switching can be repeated.
        setSource(preloadedSource, preloadedConfig) { }
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Relies on ReadyState ordering. From HAVE_NOTHING straight to HAVE_ENOUGH_DATA it dispatches
     * loadedmetadata, loadeddata, canplay, canplaythrough and then readystatechange. Dropping to
     * HAVE_METADATA and rising to HAVE_FUTURE_DATA again dispatches only canplay and
     * readystatechange, because the flags are already set.
     */
    fun updateReadyState(newReadyState: ReadyState) {
        val previousReadyState = readyState
        // An unchanged state dispatches nothing, not even readystatechange.
        if (previousReadyState == newReadyState) {
            return
        }
        // Stored before dispatching, so listeners that read readyState see the new value.
        readyState = newReadyState
        if (newReadyState >= ReadyState.HAVE_METADATA && !loadedMetadataFired) {
            dispatchEvent(LoadedMetadataEventImpl(PlayerEventTypes.LOADEDMETADATA, Date(), currentTime))
            loadedMetadataFired = true
        }
        if (newReadyState >= ReadyState.HAVE_FUTURE_DATA && !loadedDataFired) {
            dispatchEvent(LoadedDataEventImpl(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
            loadedDataFired = true
        }
        // Edge-triggered: it fires on each upward crossing, not once per source like loadeddata.
        if (previousReadyState < ReadyState.HAVE_FUTURE_DATA && newReadyState >= ReadyState.HAVE_FUTURE_DATA) {
            // fire canplay
            dispatchEvent(CanPlayEventImpl(PlayerEventTypes.CANPLAY, Date(), currentTime))
        }
        if (previousReadyState < ReadyState.HAVE_ENOUGH_DATA && newReadyState >= ReadyState.HAVE_ENOUGH_DATA) {
            // fire canplaythrough
            dispatchEvent(CanPlayThroughEventImpl(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
        }
        // Always the last event of a change, after any threshold events.
        dispatchEvent(ReadyStateChangeEventImpl(Date(), currentTime, readyState))
    }
}
