/*
 * Shared setup for the ads tests. It builds an activity, a media server and a ValsaFenView with
 * the default config, and exposes the player, ads manager and IMA integration by casting to
 * internal types. idle moves time by stepping the paused main looper 50 ms at a time with a short
 * real sleep between steps. waitUntil builds on idle, and its failure message reports the content
 * player's state. The companion builds IMA SDK interface objects as dynamic proxies, so tests can
 * make ads and events without the SDK. close destroys the view and then stops the server.
 */
package com.valsafen.android.internal.ads

import android.app.Activity
import android.os.Looper
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.ads.ima.GoogleImaIntegrationImpl
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.TestMedia.serveMedia
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Proxy
import java.net.URL
import java.time.Duration

/**
 * A ValsaFenView in an activity, whose player has the IMA integration the view adds; media served here on
 * the host the built-in licence permits (src/test/resources/hosts); the main-looper clock.
 */
class AdsTestKit : AutoCloseable {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val server = LocalServer().apply { serveMedia() }

    init {
        // Frames come only as the test moves the clock: the text-track loop asks for every next frame.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Declared after the init block, and Kotlin runs initialisers in order, so the choreographer
     * is already paused when the view is built.
     */
    val view = ValsaFenView(activity, ValsaFenConfig.Builder().build()).also { activity.setContentView(it) }
    val player = view.player
    /**
     * The casts to internal types give the tests members such as getIntegration and backingPlayer.
     */
    internal val ads = player.ads as AdsManager
    internal val ima = ads.getIntegration(IntegrationType.GOOGLE_IMA) as GoogleImaIntegrationImpl
    /** The content player the IMA integration plays through. */
    internal val content: ContentPlayer get() = ima.backingPlayer

    /**
     * The permitted host combined with the local server's port.
     */
    fun url(path: String) = URL("http", "media.vendor.example", server.server.address.port, path).toString()

    /**
     * Builds the tone.wav source carrying the given ad descriptions. With none given, ads is an
     * empty list.
     */
    fun wav(vararg ads: com.valsafen.android.api.source.addescription.AdDescription) =
        SourceDescription(listOf(TypedSource(url("/media/tone.wav"))), ads = ads.toList())

    /**
     * Checks up to seconds × 20 times, 50 ms of looper time apart; the last check comes after the
     * final idle.
     */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            idle(50)
        }
        assertTrue("not reached; content player: error ${content.error}, paused ${content.isPaused}, ended ${content.isEnded}, time ${content.currentTime}, ready ${content.readyState}", condition())
    }

    fun idle(ms: Long) {
        // Runs at least one step even when ms is below 50. Otherwise ms / 50 rounds down, so
        // idle(120) moves the clock 100 ms.
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    override fun close() {
        view.onDestroy()
        server.close()
    }

    companion object {
        /** An object of the IMA SDK's [type] answering [answers] by getter name, as the SDK hands them to its listeners. */
        @Suppress("UNCHECKED_CAST")
        fun <T> sdk(type: Class<T>, vararg answers: Pair<String, Any?>): T {
            // For a repeated getter name, toMap keeps the later pair.
            val map = answers.toMap()
            // Identity equality and hash, plus a toString listing the answers, let proxies sit in
            // lists and appear in messages.
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "${type.simpleName}$map"
                    else -> map[method.name] ?: when (method.returnType) {
                        // An unanswered getter returns a zero of its primitive type, false, an
                        // empty list, an empty array, or null. A getter answered with null also
                        // lands here, because ?: treats it like a missing name. Primitive types
                        // need a value, since a null return for them fails inside the proxy.
                        Int::class.java -> 0
                        Long::class.java -> 0L
                        Double::class.java -> 0.0
                        Boolean::class.java -> false
                        List::class.java -> emptyList<Any>()
                        else -> if (method.returnType.isArray) java.lang.reflect.Array.newInstance(method.returnType.componentType, 0) else null
                    }
                }
            } as T
        }

        /** The IMA ad at [position] of a pod of [total] ads at [offset] seconds. */
        fun imaAd(id: String, position: Int, total: Int, offset: Double = 0.0): Ad = sdk(
            Ad::class.java, "getAdId" to id, "isLinear" to true, "getSkipTimeOffset" to -1.0,
            "getAdPodInfo" to sdk(AdPodInfo::class.java, "getTotalAds" to total, "getAdPosition" to position, "getPodIndex" to 0, "getTimeOffset" to offset, "getMaxDuration" to 30.0),
        )

        /**
         * getAd answers null when no ad is given, as for events such as CONTENT_RESUME_REQUESTED.
         */
        fun imaEvent(type: AdEvent.AdEventType, ad: Ad? = null): AdEvent =
            sdk(AdEvent::class.java, "getType" to type, "getAd" to ad)
    }
}
