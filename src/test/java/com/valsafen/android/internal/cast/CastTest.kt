/*
 * Exercises Chromecast casting through ValsaFenView in a Robolectric activity. Views made by
 * view() record every cast state change, and the receiver route is chosen through androidx's
 * MediaRouter as the user would in the chooser dialog. The main looper moves only when the test
 * advances it, so idle() and waitUntil() push it forward in 50 ms steps with short real sleeps
 * that let background threads answer. Each test checks the player side (isCasting, states, overlay
 * views) against what the CastContext session manager holds: the current session and the media it
 * was given.
 */
package com.valsafen.android.internal.cast

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.valsafen.android.R
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.theolive.TheoLiveSource
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.cast.chromecast.GlobalChromecastImpl
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.player.TestMedia.serveMedia
import live.LiveServer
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
import java.net.URL
import java.time.Duration

/**
 * Casting as an integrator meets it: a ValsaFenView in an activity, whose cast integration the
 * factory the view loads makes; the Cast device is the cast framework stand-in's receiver route.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer().apply { serveMedia() }
    /**
     * Every STATECHANGE from every view made in the test, in order.
     */
    private val states = mutableListOf<PlayerCastState>()
    /**
     * Collected so that close() destroys every view the test made.
     */
    private val views = mutableListOf<ValsaFenView>()

    init {
        ShadowChoreographer.setPaused(true)
        // Robolectric resets the platform media router between tests; androidx's router, the cast
        // stand-in and the activity tracker keep theirs in statics, so they are made anew for each
        // test's application.
        ReflectionHelpers.setStaticField(MediaRouter::class.java, "sGlobal", null)
        ReflectionHelpers.setStaticField(CastContext::class.java, "sharedInstance", null)
        ReflectionHelpers.setStaticField(ActivityTracker::class.java, "instance", null)
    }

    // Created, not resumed: a view made in it tracks its resume.
    private val activity = Robolectric.buildActivity(Activity::class.java).create()

    @After
    fun close() {
        views.forEach { it.onDestroy() }
        server.close()
    }

    /**
     * Read anew each time, because the CastContext shared instance is reset in init for every
     * test.
     */
    private val sessionManager get() = CastContext.getSharedInstance(context).sessionManager

    /** A player view in the activity, with the cast strategy its config gives (none: the default). */
    private fun view(strategy: CastStrategy? = null): ValsaFenView {
        // With no strategy the builder is left as it is, so the view takes the default cast
        // strategy.
        val config = ValsaFenConfig.Builder().apply { strategy?.let { integrationConfiguration(IntegrationType.CAST, it) } }.build()
        return ValsaFenView(activity.get(), config).also {
            activity.get().setContentView(it)
            it.cast.chromecast.addEventListener(ChromecastEventTypes.STATECHANGE) { event -> states += event.state }
            views += it
        }
    }

    /**
     * Up to 400 rounds of 50 ms looper time plus a 5 ms real sleep; the final assertTrue fails the
     * test if the condition never held.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun idle() {
        // Ten fixed rounds, 500 ms of looper time, for steps that have no condition to wait on.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** What the user does in the route chooser: picks the Cast device. */
    private fun pickReceiver() {
        idle()
        // The first route that is not the default and matches the cast framework's merged selector
        // is taken as the Cast device.
        val selector = CastContext.getSharedInstance(context).mergedSelector
        MediaRouter.getInstance(context).routes.first { !it.isDefault && it.matchesSelector(selector) }.select()
        idle()
    }

    /** Plays a file of this machine's server, on the host the built-in default licence permits. */
    private fun playLocally(view: ValsaFenView) {
        view.player.source = SourceDescription(listOf(TypedSource(URL("http", "media.vendor.example", server.server.address.port, "/media/tone.wav").toString())))
        view.player.play()
        // Playback has begun once currentTime moves past zero.
        waitUntil { view.player.currentTime > 0 }
    }

    @Test
    fun globalSessionStartsFromTheLastResumedActivityEndsAndExitsManualPlayers() {
        val cast = view().cast
        val global = ValsaFenGlobal.getSharedInstance(context).cast.getChromeCast()
        // Resumed only after the view is made, so the global chooser opens from this activity as
        // the last resumed one.
        activity.start().resume()
        global.startSession()
        // startSession opens the media route chooser rather than connecting at once.
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteChooserDialog)
        pickReceiver()
        assertNotNull(sessionManager.currentCastSession)
        // A manual player takes no part until asked.
        assertEquals(PlayerCastState.AVAILABLE, cast.chromecast.state)

        // Joining, the receiver is given what the connection callback gives for the player's source.
        val joined = SourceDescription(listOf(TypedSource("joined")))
        cast.chromecast.setConnectionCallback(object : ChromecastConnectionCallback {
            // The source returned here replaces the player's source on the receiver, as the
            // session media assertion below checks.
            override fun onJoin(sourceDescription: SourceDescription?) = joined
        })
        cast.chromecast.join()
        idle()
        assertTrue(cast.isCasting)
        assertEquals(joined, sessionManager.currentCastSession.media)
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
        val view = view()
        val cast = view.cast
        // No activity resumed: no dialog.
        cast.chromecast.start()
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        activity.start().resume()
        playLocally(view)
        val errors = mutableListOf<Any>()
        cast.chromecast.addEventListener(ChromecastEventTypes.ERROR) { errors += it.error }
        val started = mutableListOf<SourceDescription?>()
        val stopped = mutableListOf<SourceDescription?>()
        cast.chromecast.setConnectionCallback(object : ChromecastConnectionCallback {
            // Returning null keeps the player's own source; the call is only recorded.
            override fun onStart(sourceDescription: SourceDescription?) = null.also { started += sourceDescription }
            override fun onStop(sourceDescription: SourceDescription?) = null.also { stopped += sourceDescription }
        })

        cast.chromecast.start()
        assertTrue(ShadowDialog.getLatestDialog() is MediaRouteChooserDialog)
        pickReceiver()
        // Available once the view's factory has set the integration, then connecting and connected to the session.
        assertEquals(listOf(PlayerCastState.AVAILABLE, PlayerCastState.CONNECTING, PlayerCastState.CONNECTED), states)
        assertTrue(cast.isCasting)
        assertEquals("Stand-in receiver", cast.chromecast.receiverName)
        // Connecting pauses local playback.
        assertTrue(view.player.isPaused)
        // The callback changes nothing: the receiver is given the player's source.
        assertEquals(listOf(view.player.source), started)
        assertEquals(view.player.source, sessionManager.currentCastSession.media)

        // leave() only takes this player out of the session: onStop is not called and the overlay
        // is removed.
        cast.chromecast.leave()
        idle()
        assertEquals(PlayerCastState.AVAILABLE, cast.chromecast.state)
        assertNull(view.findViewById(R.id.theo_cast_overlay))
        assertTrue(stopped.isEmpty())

        cast.chromecast.start()
        pickReceiver()
        assertTrue(cast.isCasting)
        // stop() ends the session, so onStop gets the player's source and the receiver name is
        // cleared.
        cast.chromecast.stop()
        idle()
        assertFalse(cast.isCasting)
        assertNull(cast.chromecast.receiverName)
        assertEquals(listOf(view.player.source), stopped)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun overlayCoversThePlayerWhileCasting() {
        // AUTO from the config: the player joins the session as it starts.
        val view = view(CastStrategy.AUTO)
        // Neither start() nor an activity resume comes first: with AUTO, picking the route is
        // enough to bring the player into the session.
        pickReceiver()
        assertTrue(view.cast.isCasting)
        // While casting, the overlay sits inside the cast container.
        assertEquals(view.findViewById<FrameLayout>(R.id.theo_cast_container), view.findViewById<FrameLayout>(R.id.theo_cast_overlay)?.parent)

        view.cast.chromecast.stop()
        idle()
        assertNull(view.findViewById(R.id.theo_cast_overlay))
    }

    @Test
    fun aChannelIsLookedUpForTheCastDeviceOnStartAndForThisDeviceOnStop() {
        LiveServer().use { live ->
            System.setProperty("valsafen.theolive.discovery.host", live.url)
            live.streams["s"] = LiveServer.Stream("s")
            // Channel c has a single endpoint, stream s.
            live.distributions["c"] = LiveServer.Distribution("c", listOf(LiveServer.Endpoint("s")))
            val view = view()
            activity.start().resume()
            view.player.source = SourceDescription(listOf(TheoLiveSource("c")))
            // Extracts the deviceType query value of each lookup of publication c, in request
            // order.
            val lookups = { live.requests.filter { it.startsWith("/v2/publications/c?") }.map { it.substringAfter("deviceType=").substringBefore('&') } }
            waitUntil { lookups().isNotEmpty() }

            view.cast.chromecast.start()
            pickReceiver()
            waitUntil { sessionManager.currentCastSession.media != null }
            assertEquals("c", (sessionManager.currentCastSession.media as SourceDescription).sources.single().src)
            // One lookup for this device when the source was set, then one for the cast device on
            // start.
            assertEquals(listOf("mobile", "chromecast"), lookups())

            view.cast.chromecast.stop()
            waitUntil { lookups().size > 2 }
            // Stopping looks the channel up again, this time for this device.
            assertEquals("mobile", lookups()[2])
        }
    }
}
