/*
 * Acts as the integration's content player, forwarding to backingPlayer for ordinary sources and,
 * for a source with a dvr description, to a DvrContentPlayer that pairs backingPlayer as its live
 * player with a newly created DelegatingPlayer. The wrapper and its second player are created once
 * and reused across dvr sources, then released when a non-dvr source arrives or on destroy.
 */
package com.valsafen.android.internal.player

import android.content.Context
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController

/**
 * A DummyContentPlayer stays active until a backing player is assigned.
 */
internal class DvrIntegration(
    private val viewsHolder: RenderingTargetController,
    private val network: NetworkManager,
    private val lifecycleManager: LifecycleManager,
    private val context: Context,
    private val contentPlayerRegistry: ContentPlayerFactoryRegistry,
) : SwappableContentPlayer(DummyContentPlayer()), RoutableIntegration {

    override fun getType(): IntegrationType {
        return IntegrationType.DVR
    }

    private var dvrPlayer: DvrContentPlayer? = null
    private var secondBackingPlayer: ContentPlayer? = null

    /**
     * Changing the backing player is refused while a DvrContentPlayer exists, because that wrapper
     * holds the old one as its live player; otherwise the new player becomes active at once.
     */
    override var backingPlayer: ContentPlayer = player
        set(value) {
            if (dvrPlayer != null) {
                throw IllegalStateException("Cannot change backing player when already playing DVR stream.")
            }
            field = value
            swapPlayer(field)
        }

    override val contentPlayer: ContentPlayer
        get() = this

    override fun setup() {
        // nothing to do
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        // DVR resources are released before the active player is destroyed, so the surface returns
        // to backingPlayer first.
        releaseDvrResources()
        super.destroy(detachOnly, callback)
    }

    private fun releaseDvrResources() {
        // Destroying the wrapper detach-only keeps it from destroying its inactive player; the
        // second player is destroyed explicitly below.
        dvrPlayer?.destroy(true, null)
        dvrPlayer = null
        // If the second player holds the surface, it moves to backingPlayer before the second
        // player is destroyed.
        val surface = secondBackingPlayer?.surface
        if (surface != null) {
            secondBackingPlayer?.surface = null
            backingPlayer.surface = surface
        }
        secondBackingPlayer?.destroy(null)
        secondBackingPlayer = null
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        if (source?.dvr != null) {
            // An existing wrapper is reused, so the DelegatingPlayer is created and stored in
            // secondBackingPlayer only for the first dvr source.
            val player = dvrPlayer ?: DvrContentPlayer(
                backingPlayer,
                DelegatingPlayer(
                    context = context,
                    viewsHolder = viewsHolder,
                    config = config,
                    lifecycleManager = lifecycleManager,
                    network = network,
                    contentPlayerRegistry = contentPlayerRegistry
                ).also {
                    secondBackingPlayer = it
                }
            ).also { dvrPlayer = it }
            swapPlayer(player)
        } else {
            // The backing player is made active before releasing, so the surface handed back lands
            // on the player now in use.
            swapPlayer(backingPlayer)
            releaseDvrResources()
        }

        super.setSource(source, config, callback)
    }
}
