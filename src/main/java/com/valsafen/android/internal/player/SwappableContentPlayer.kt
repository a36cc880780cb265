/*
 * Wraps a ContentPlayer so that the player underneath can be replaced while callers keep the same
 * track lists, HESP API, ABR and latency manager objects. Each of those objects is a router built
 * over the matching component of the first player. swapPlayer points every router's currentContext
 * at the new player's component. It also snapshots player state before and after the switch, hands
 * both snapshots to applyPlayerState, and moves the event-forwarding listener when forwardEvents
 * is set.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.internal.abr.AbrDelegate
import com.valsafen.android.internal.hesp.ForwardingHespApi
import com.valsafen.android.internal.latency.LatencyManagerDelegate
import com.valsafen.android.internal.player.track.mediatrack.list.AudioMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackListForwarder
import com.valsafen.android.internal.player.track.mediatrack.list.VideoMediaTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackListForwarder
import com.valsafen.android.internal.player.track.texttrack.list.ForwardingTextTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.util.ResultCallback

/**
 * A SwappableContentPlayer is a forwarding player that intercepts calls & events to the 'outside' world
 * and forwards it to the current player context.
 *
 * When the underlying player is about to be changed, the current player context can be adjusted to a new internal player.
 */
internal open class SwappableContentPlayer(player: ContentPlayer, forwardEvents: Boolean = true) : ForwardingContentPlayer(player, forwardEvents) {
    /**
     * The routers are created once from the constructor's player and reused across swaps, so the
     * objects returned by audioTracks, hespApi and the other getters stay the same after any
     * number of swaps.
     */
    private val audioTracksRouter = AudioTrackListForwarder(player.audioTracks)
    private val videoTracksRouter = VideoTrackListForwarder(player.videoTracks)
    private val textTracksRouter = ForwardingTextTrackList(player.textTracks)
    private val hespApiRouter = ForwardingHespApi(player.hespApi)
    private val abrRouter = AbrDelegate(player.abr)
    private val latencyManagerRouter = LatencyManagerDelegate(player.latencyManager)

    override val audioTracks: AudioMediaTrackList = audioTracksRouter
    override val videoTracks: VideoMediaTrackList = videoTracksRouter
    override val textTracks: TextTrackListImpl = textTracksRouter

    /**
     * Destroys the three track routers and the HESP router first, then lets
     * ForwardingContentPlayer finish with the given detachOnly flag and callback.
     */
    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        audioTracksRouter.destroy()
        videoTracksRouter.destroy()
        textTracksRouter.destroy()
        hespApiRouter.destroy()
        super.destroy(detachOnly, callback)
    }

    override val hespApi: HespApi
        get() = hespApiRouter

    override val abr: Abr
        get() = abrRouter

    override val latencyManager: LatencyManager
        get() = latencyManagerRouter

    /**
     * Passing the player that is already wrapped does nothing, since the check uses != (equals).
     * swapCallback runs after every router points at newPlayer but before the second snapshot, so
     * any changes it makes to the new player end up in newState.
     */
    fun swapPlayer(newPlayer: ContentPlayer, swapCallback: () -> Unit = {}) {
        ensureNotDestroyed()
        val bareContentPlayer = player
        if (bareContentPlayer != newPlayer) {
            // Read through this wrapper, which still forwards to the old player at this point.
            val oldState = capturePlayerState(this)
            if (forwardEvents) {
                // The forwarding listener is detached before player is reassigned, so events from
                // the old player stop reaching outside listeners once the swap is made.
                bareContentPlayer.removeAllEventListener(forwardPlayerEvent)
            }
            player = newPlayer
            audioTracksRouter.currentContext = newPlayer.audioTracks
            videoTracksRouter.currentContext = newPlayer.videoTracks
            textTracksRouter.currentContext = newPlayer.textTracks
            hespApiRouter.currentContext = newPlayer.hespApi
            abrRouter.currentContext = newPlayer.abr
            latencyManagerRouter.currentContext = newPlayer.latencyManager
            swapCallback()
            val newState = capturePlayerState(this)
            applyPlayerState(newState, oldState, this)
            if (forwardEvents) {
                // Re-attached only after the state has been applied, so the listener is moved only
                // when forwardEvents is true, matching the removal above.
                newPlayer.addAllEventListener(forwardPlayerEvent)
            }
        }
    }
}
