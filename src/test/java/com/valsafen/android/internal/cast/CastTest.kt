package com.valsafen.android.internal.cast

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.valsafen.android.R
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.cast.chromecast.ChromecastImpl
import com.valsafen.android.internal.cast.chromecast.ChromecastIntegration
import com.valsafen.android.internal.cast.chromecast.GlobalChromecastImpl
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.player.TestMedia.serveMedia
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Casting as the player facade joins it: ChromecastImpl inside CastImpl, the cast integration set
 * on it as the integration player does, over a playing DelegatingPlayer; the Cast device is the
 * cast framework stand-in's receiver route.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer().apply { serveMedia() }
    private val network = NetworkManager(null, ContextNetworkFactory(context))
    private val config = ValsaFenConfig.Builder().build()
    private val container = FrameLayout(context)

    // The cast container lies over the player's container, as in the player view.
    private val castContainer = FrameLayout(context)
    private val view = FrameLayout(context).apply {
        addView(container)
        addView(castContainer)
    }
    private val player = DelegatingPlayer(
        context, RenderingTargetController(context, network, container), config, LifecycleManager(), network,
        ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
    )
    private val states = mutableListOf<PlayerCastState>()

    init {
        ShadowChoreographer.setPaused(true)
        // Robolectric resets the platform media router between tests; androidx's router, the cast
        // stand-in and the activity tracker keep theirs in statics, so they are made anew for each
        // test's application.
        ReflectionHelpers.setStaticField(MediaRouter::class.java, "sGlobal", null)
        ReflectionHelpers.setStaticField(CastContext::class.java, "sharedInstance", null)
        ReflectionHelpers.setStaticField(ActivityTracker::class.java, "instance", null)
    }

    @After
    fun close() {
        player.destroy(null)
        server.close()
    }

    private fun idle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** The player's cast as PlayerImpl makes it, with the integration added as IntegrationPlayer adds it. */
    private fun castOf(strategy: CastStrategy, chromecast: ChromecastImpl = ChromecastImpl()): CastImpl {
        chromecast.castIntegration = ChromecastIntegration(context, player, config, castContainer, strategy)
        chromecast.addEventListener(ChromecastEventTypes.STATECHANGE) { states += it.state }
        return CastImpl(chromecast)
    }

    /** What the user does in the route chooser: picks the Cast device. */
    private fun pickReceiver() {
        idle()
        val selector = CastContext.getSharedInstance(context).mergedSelector
        MediaRouter.getInstance(context).routes.first { !it.isDefault && it.matchesSelector(selector) }.select()
        idle()
    }

    private fun playLocally() {
        player.setSource(SourceDescription(listOf(TypedSource(server.url("/media/tone.wav").toString()))), config, null)
        player.play()
        repeat(400) {
            if (player.currentTime > 0) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertFalse("t=${player.currentTime} ended=${player.isEnded} err=${player.error}", player.isPaused)
    }

    @Test
    fun globalSessionStartsFromTheLastResumedActivityEndsAndExitsManualPlayers() {
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        val cast = castOf(CastStrategy.MANUAL, ValsaFenView(activity.get(), config).cast.chromecast as ChromecastImpl)
        val global = ValsaFenGlobal.getSharedInstance(context).cast.getChromeCast()

        // Not resumed yet: no dialog.
        global.startSession()
        assertNull(ShadowDialog.getLatestDialog())

        activity.start().resume()
        global.startSession()
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteChooserDialog)
        pickReceiver()
        val sessionManager = CastContext.getSharedInstance(context).sessionManager
        assertNotNull(sessionManager.currentCastSession)
        // A manual player takes no part until asked.
        assertEquals(PlayerCastState.AVAILABLE, cast.chromecast.state)

        cast.chromecast.join()
        idle()
        assertTrue(cast.isCasting)
        (global as GlobalChromecastImpl).exitConnectedManualPlayers()
        idle()
        assertFalse(cast.isCasting)
        assertNotNull(sessionManager.currentCastSession)

        global.stopSession()
        idle()
        assertNull(sessionManager.currentCastSession)
    }

    @Test
    fun playerStartsConnectsLeavesAndStops() {
        playLocally()
        val cast = castOf(CastStrategy.MANUAL)
        val errors = mutableListOf<Any>()
        cast.chromecast.addEventListener(ChromecastEventTypes.ERROR) { errors += it.error }
        val stopped = mutableListOf<SourceDescription?>()
        cast.chromecast.setConnectionCallback(object : ChromecastConnectionCallback {
            override fun onStop(sourceDescription: SourceDescription?): SourceDescription? {
                stopped += sourceDescription
                return null
            }
        })

        cast.chromecast.start()
        pickReceiver()
        // Available once the integration is set, then connecting and connected to the session.
        assertEquals(listOf(PlayerCastState.AVAILABLE, PlayerCastState.CONNECTING, PlayerCastState.CONNECTED), states)
        assertTrue(cast.isCasting)
        assertEquals("Stand-in receiver", cast.chromecast.receiverName)
        assertTrue(player.isPaused)

        cast.chromecast.leave()
        idle()
        assertEquals(PlayerCastState.AVAILABLE, cast.chromecast.state)
        assertTrue(stopped.isEmpty())

        cast.chromecast.start()
        pickReceiver()
        assertTrue(cast.isCasting)
        cast.chromecast.stop()
        idle()
        assertFalse(cast.isCasting)
        assertNull(cast.chromecast.receiverName)
        assertEquals(listOf(player.source), stopped)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun overlayCoversThePlayerWhileCasting() {
        val cast = castOf(CastStrategy.AUTO)
        pickReceiver()
        assertTrue(cast.isCasting)
        assertEquals(castContainer, view.findViewById<FrameLayout>(R.id.theo_cast_overlay)?.parent)

        cast.chromecast.stop()
        idle()
        assertNull(view.findViewById(R.id.theo_cast_overlay))
    }
}
