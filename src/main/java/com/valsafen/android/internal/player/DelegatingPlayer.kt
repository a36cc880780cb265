/*
 * Wraps a swappable content player and picks the concrete player when a source is set or
 * preloaded. It asks the factory registry for a factory that accepts the source, falls back to the
 * media player factory, and swaps in a new player. Each swap clears the track lists and detaches
 * the surface from the old player. It then moves the surface, aspect ratio, preload, playback
 * rate, volume and mute to the new player and destroys the old one. setSource first runs reset,
 * which adds a shutter and clears the overlay, and only then chooses the player. invalidatePlayer
 * swaps in an InvalidContentPlayer, dispatches an error event and blocks later surface and
 * rendering-target changes.
 */
package com.valsafen.android.internal.player

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.invalid.InvalidContentPlayer
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import java.util.Date

/**
 * A player that will choose what is the most suitable [ContentPlayer] when the source is
 * set
 */
internal class DelegatingPlayer(
    private val context: Context,
    val viewsHolder: RenderingTargetController,
    private val config: ValsaFenConfig,
    private val lifecycleManager: LifecycleManager,
    private val network: NetworkManager,
    private val contentPlayerRegistry: ContentPlayerFactoryRegistry
) : SwappableContentPlayer(DummyContentPlayer()) {

    /**
     * Tracks the factory that built the current player and is compared with the newly chosen
     * factory to decide on a swap; it starts as the dummy factory to match the DummyContentPlayer
     * given to the superclass.
     */
    private var currentContentPlayerFactory: ContentPlayerFactory =
        DummyContentPlayer.DummyContentPlayerFactory

    /**
     * This class returns no integration, and adding or removing one throws NotImplementedError.
     */
    override fun getIntegration(integrationType: IntegrationType): Integration? = null

    override fun addIntegration(integration: Integration): Nothing {
        throwIntegrationsShouldBeHandledAboveBasePlayer()
    }

    override fun removeIntegration(integration: Integration): Nothing {
        throwIntegrationsShouldBeHandledAboveBasePlayer()
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        // The source is applied only inside reset's callback, so player selection happens after
        // the previous playback has been reset.
        reset { v -> setSourceAfterReset(source, config, callback, v) }
    }

    private fun setSourceAfterReset(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?,
        v: Void?
    ) {
        // A null source skips player selection but still reaches super.setSource on the current
        // player.
        if (source != null) {
            val factory = contentPlayerRegistry.getSupportedFactory(source)
                ?: MediaPlayerImpl.MediaPlayerFactory
            // The same factory normally keeps the existing player, but FMP4 always gets a fresh
            // one. For example, two FMP4 sources in a row create two players, while two sources
            // picked by the same MEDIA3 factory keep one.
            if (factory != currentContentPlayerFactory || factory.contentPlayerType == ContentPlayerType.FMP4) {
                currentContentPlayerFactory = factory
                // The player is built with the config given to this class's constructor, not with
                // this call's config argument, which goes only to super.setSource.
                val newPlayer = factory.createPlayer(
                    context,
                    viewsHolder,
                    this.config,
                    lifecycleManager,
                    network
                )
                // Settings are read from the old player before the swap so they can be reapplied
                // to the new one.
                val oldPlayer = player
                val surface = oldPlayer.surface
                val aspectRatio = oldPlayer.aspectRatio
                val preload = oldPlayer.preload
                val playbackRate = oldPlayer.playbackRate
                val volume = oldPlayer.volume
                val muted = oldPlayer.isMuted
                // remove all previous tracks
                audioTracks.clear()
                videoTracks.clear()
                textTracks.clear()
                // detach the surface from the old player
                oldPlayer.surface = null
                // swap players
                swapPlayer(newPlayer)
                // The old player's surface was cleared before this hand-over, so the surface is
                // never attached to both players at once.
                newPlayer.surface = surface
                newPlayer.aspectRatio = aspectRatio
                // destroy is called with no callback, so nothing here observes when it completes.
                oldPlayer.destroy(null)
                newPlayer.preload = preload
                newPlayer.playbackRate = playbackRate
                newPlayer.volume = volume
                newPlayer.isMuted = muted
            }
        }
        // This runs for every call, whether the player was swapped, kept or the source was null.
        super.setSource(source, config, callback)
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // The shutter and overlay are handled before the superclass reset runs.
        viewsHolder.addShutter()
        viewsHolder.overlay.clear()
        super.reset(callback)
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        // A swap happens only while the initial DummyContentPlayer is still in place; otherwise
        // the current player preloads the source as it is.
        if (this.player is DummyContentPlayer && source != null) {
            val factory = contentPlayerRegistry.getSupportedFactory(source)
                ?: MediaPlayerImpl.MediaPlayerFactory
            // This uses the same reuse rule as setSourceAfterReset, with FMP4 always getting a new
            // player.
            if (factory != currentContentPlayerFactory || factory.contentPlayerType == ContentPlayerType.FMP4) {
                currentContentPlayerFactory = factory
                val newPlayer = factory.createPlayer(
                    context,
                    viewsHolder,
                    this.config,
                    lifecycleManager,
                    network
                )
                val oldPlayer = player
                val surface = oldPlayer.surface
                val aspectRatio = oldPlayer.aspectRatio
                val preload = oldPlayer.preload
                val playbackRate = oldPlayer.playbackRate
                val volume = oldPlayer.volume
                val muted = oldPlayer.isMuted
                // remove all previous tracks
                audioTracks.clear()
                videoTracks.clear()
                textTracks.clear()
                // detach the surface from the old player
                oldPlayer.surface = null
                // swap players
                swapPlayer(newPlayer)
                newPlayer.surface = surface
                newPlayer.aspectRatio = aspectRatio
                oldPlayer.destroy(null)
                newPlayer.preload = preload
                newPlayer.playbackRate = playbackRate
                newPlayer.volume = volume
                newPlayer.isMuted = muted
            }
        }
        // The preload always goes to whichever player is current after any swap.
        player.preloadSource(source, config)
    }

    /**
     * The aspect ratio is read from the views holder; a set updates the views first and then the
     * content player through super.
     */
    override var aspectRatio: AspectRatio
        get() = viewsHolder.aspectRatio
        set(value) {
            viewsHolder.setAspectRatio(value)
            super.aspectRatio = value
        }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        if (isInvalid) {
            // don't allow setting surface if player is marked invalid
            return
        }
        // The custom surface is passed to the views holder rather than directly to the content
        // player.
        viewsHolder.setCustomSurface(surface, width, height)
    }

    override var renderingTarget: RenderingTarget
        get() = viewsHolder.getRenderingTarget()
        set(renderingTarget) {
            if (isInvalid) {
                // don't allow setting rendering target if player is marked invalid
                return
            }
            viewsHolder.setRenderingTarget(renderingTarget)
        }

    override fun invalidatePlayer(exception: ValsaFenException) {
        if (isInvalid) {
            // already invalidated
            return
        }
        // The next setSource compares its chosen factory against this one to decide whether to
        // replace the invalid player.
        currentContentPlayerFactory = InvalidContentPlayer.InvalidContentPlayerFactory
        // The invalid player is built directly, not through the registry, from the exception and
        // the views holder.
        val invalidPlayer: ContentPlayer = InvalidContentPlayer(context, exception, viewsHolder)
        val oldPlayer = player
        val surface = oldPlayer.surface
        val aspectRatio = oldPlayer.aspectRatio
        val preload = oldPlayer.preload
        val playbackRate = oldPlayer.playbackRate
        val volume = oldPlayer.volume
        val muted = oldPlayer.isMuted
        // remove all previous tracks
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        // detach the surface from the old player
        oldPlayer.surface = null
        // swap players
        swapPlayer(invalidPlayer)
        invalidPlayer.surface = surface
        invalidPlayer.aspectRatio = aspectRatio
        oldPlayer.destroy(null)
        invalidPlayer.preload = preload
        invalidPlayer.playbackRate = playbackRate
        invalidPlayer.volume = volume
        invalidPlayer.isMuted = muted
        // The error event is dispatched only after the swap, so listeners already see the invalid
        // player in place.
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    /**
     * This forwards to the current player without any factory lookup or swap.
     */
    override fun switchToPreloaded() {
        player.switchToPreloaded()
    }
}

/**
 * It is shared by addIntegration and removeIntegration, and its Nothing return type lets those
 * overrides declare Nothing.
 */
private fun throwIntegrationsShouldBeHandledAboveBasePlayer(): Nothing {
    throw NotImplementedError("Integrations should be handled above the BasePlayer")
}
