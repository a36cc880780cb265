/*
 * Ties one player to the cast framework's current session. Session callbacks drive its state:
 * starting or resuming gives CONNECTING, started or resumed calls connect, a failed start or
 * resume calls fail, and an ended session calls disconnect. start and join set wantsSession and
 * connect. leave and stop only end the session and leave the disconnect to onSessionEnded, while
 * exit disconnects at once. The connection callback and the receiver load run in a main-thread
 * scope that destroy cancels.
 */
package com.valsafen.android.internal.cast.chromecast

import android.content.Context
import android.widget.FrameLayout
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.chromecast.ChromecastEvent
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.api.player.Player
import com.valsafen.android.internal.cast.CastOverlayManager
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.chromecast.ChromecastErrorEvent
import com.valsafen.android.internal.event.chromecast.ChromecastStateEvent
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Casts [player] through the cast framework's sessions: the player connects to a session when it
 * starts or joins one (or to every session with [CastStrategy.AUTO]), is paused and covered by the
 * cast overlay in [castContainer] while connected, and plays locally again after. The receiver is
 * given the player's source, or the one the connection callback gives on start or join; a source
 * the callback gives on the way back is loaded on the player.
 */
internal class ChromecastIntegration(
    private val context: Context,
    private val player: Player,
    castContainer: FrameLayout,
    override val castStrategy: CastStrategy,
) : DefaultEventDispatcher<ChromecastEvent<*>>(), InternalCastIntegration {

    /**
     * getSharedInstance returns the app's one CastContext, so every integration listens to the
     * same session manager and sees the same sessions.
     */
    private val castContext = CastContext.getSharedInstance(context)
    private val overlay = CastOverlayManager(castContainer)
    private var callback: ChromecastConnectionCallback? = null
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Set by start and join; with AUTO every session is joined.
    private var wantsSession = castStrategy == CastStrategy.AUTO

    // Whether the player goes back after a leave (the session goes on for others) or a stop.
    private var leaving = false

    override var state = PlayerCastState.AVAILABLE
        private set
    override var error: CastError? = null
        private set
    override var receiverName: String? = null
        private set
    override val isCasting: Boolean
        get() = state == PlayerCastState.CONNECTED

    /**
     * Ending and suspension are ignored: a suspended session keeps the player CONNECTED until it
     * resumes (connect then returns early) or ends.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = connecting()
        override fun onSessionStarted(session: CastSession, sessionId: String) = connect()
        override fun onSessionResuming(session: CastSession, sessionId: String) = connecting()
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = connect()
        override fun onSessionStartFailed(session: CastSession, error: Int) = fail(error, "The cast session failed to start")
        override fun onSessionResumeFailed(session: CastSession, error: Int) = fail(error, "The cast session failed to resume")
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionEnded(session: CastSession, error: Int) = disconnect()
        override fun onSessionSuspended(session: CastSession, reason: Int) {}
    }

    init {
        // Registered at construction, so sessions started from elsewhere also reach this player;
        // destroy removes it.
        castContext.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
    }

    override fun getType(): IntegrationType = IntegrationType.CAST

    override fun start() {
        if (castStrategy == CastStrategy.DISABLED) return
        wantsSession = true
        // With a session already running, no started callback will come, so connect runs now;
        // otherwise connect waits for onSessionStarted.
        if (castContext.sessionManager.currentCastSession != null) {
            connect()
        } else {
            GlobalChromecastImpl.instance.startSession()
        }
    }

    override fun join() {
        // join never starts a session: without a current one it does nothing.
        if (castStrategy == CastStrategy.DISABLED || castContext.sessionManager.currentCastSession == null) return
        wantsSession = true
        connect(joining = true)
    }

    override fun leave() {
        // false keeps the receiver running for the others; disconnect reads leaving when
        // onSessionEnded arrives and so calls onLeaveAsync.
        leaving = true
        castContext.sessionManager.endCurrentSession(false)
    }

    override fun stop() {
        leaving = false
        castContext.sessionManager.endCurrentSession(true)
    }

    override fun exit() {
        // The session goes on for the other players; this one plays locally again.
        leaving = true
        wantsSession = false
        // When the session later ends, disconnect runs again but returns early because this player
        // is no longer casting.
        disconnect()
    }

    override fun setConnectionCallback(callback: ChromecastConnectionCallback?) {
        this.callback = callback
    }

    override fun destroy() {
        // Cancelled first so a pending callback cannot load or replace a source after destroy; the
        // state is left as it is.
        scope.cancel()
        castContext.sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
        if (isCasting) overlay.hide()
    }

    private fun connecting() {
        if (wantsSession) updateState(PlayerCastState.CONNECTING)
    }

    private fun connect(joining: Boolean = false) {
        // Ignores sessions this player did not ask for, and a second connect while already
        // CONNECTED.
        if (!wantsSession || isCasting) return
        receiverName = MediaRouter.getInstance(context).selectedRoute.name
        // Paused and covered before the CONNECTED event, so listeners find the player already in
        // its casting state.
        player.pause()
        overlay.show()
        updateState(PlayerCastState.CONNECTED)
        // Session and source are read before the launch, so the load uses them as they were at
        // connect time.
        val session = castContext.sessionManager.currentCastSession
        val source = player.source
        scope.launch {
            // The callback's source wins; with no callback or a null answer the player's own
            // source is loaded, and with no session nothing is.
            session?.load((if (joining) callback?.onJoinAsync(source) else callback?.onStartAsync(source)) ?: source)
        }
    }

    private fun disconnect() {
        val wasCasting = isCasting
        if (state != PlayerCastState.AVAILABLE) updateState(PlayerCastState.AVAILABLE)
        receiverName = null
        // After every end, AUTO is ready to join the next session, while other strategies wait for
        // start or join again.
        wantsSession = castStrategy == CastStrategy.AUTO
        // A session that ended while only CONNECTING, or after exit, needs no overlay hide and no
        // callback.
        if (!wasCasting) return
        overlay.hide()
        val source = player.source
        val left = leaving
        // Reset here so the next end counts as a stop unless leave or exit sets it again.
        leaving = false
        scope.launch {
            (if (left) callback?.onLeaveAsync(source) else callback?.onStopAsync(source))?.let { player.source = it }
        }
    }

    private fun fail(code: Int, description: String) {
        val castError = CastError(code, description)
        // Stored before the event, so listeners that read error find this one.
        error = castError
        dispatchEvent(ChromecastErrorEvent(ChromecastEventTypes.ERROR, Date(), castError))
        if (state != PlayerCastState.AVAILABLE) updateState(PlayerCastState.AVAILABLE)
    }

    private fun updateState(newState: PlayerCastState) {
        state = newState
        dispatchEvent(ChromecastStateEvent(ChromecastEventTypes.STATECHANGE, Date(), newState))
    }
}
