package com.valsafen.android.internal.ads

import android.os.Looper
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.player.TestMedia.serveMedia
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Proxy
import java.time.Duration

/** The player parts as PlayerImpl makes them, a localhost media server and the main-looper clock. */
class AdsTestKit : AutoCloseable {
    val context = RuntimeEnvironment.getApplication()
    val server = LocalServer().apply { serveMedia() }
    val network = NetworkManager(null, ContextNetworkFactory(context))
    val config = ValsaFenConfig.Builder().build()
    internal val registry = ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) }
    val contentContainer = FrameLayout(context)
    val adsContainer = FrameLayout(context)
    internal val base = DelegatingPlayer(context, RenderingTargetController(context, network, contentContainer), config, LifecycleManager(), network, registry)
    internal val ads = AdsManager2()

    init {
        // Frames come only as the test moves the clock: the text-track loop asks for every next frame.
        ShadowChoreographer.setPaused(true)
        // The process-wide services with their offline cache exist before a player is built, as in an app
        // that opened its cache first.
        ValsaFenGlobal.getSharedInstance(context).cache
    }

    fun url(path: String) = server.url(path).toString()

    fun wav(vararg ads: com.valsafen.android.api.source.addescription.AdDescription) =
        SourceDescription(listOf(TypedSource(url("/media/tone.wav"))), ads = ads.toList())

    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        repeat(seconds * 20) {
            if (condition()) return
            idle(50)
        }
        assertTrue("not reached; content player: error ${base.error}, paused ${base.isPaused}, ended ${base.isEnded}, time ${base.currentTime}, ready ${base.readyState}", condition())
    }

    fun idle(ms: Long) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    override fun close() {
        base.destroy(null)
        server.close()
    }

    companion object {
        /** An object of the IMA SDK's [type] answering [answers] by getter name, as the SDK hands them to its listeners. */
        @Suppress("UNCHECKED_CAST")
        fun <T> sdk(type: Class<T>, vararg answers: Pair<String, Any?>): T {
            val map = answers.toMap()
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "${type.simpleName}$map"
                    else -> map[method.name] ?: when (method.returnType) {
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

        fun imaEvent(type: AdEvent.AdEventType, ad: Ad? = null): AdEvent =
            sdk(AdEvent::class.java, "getType" to type, "getAd" to ad)
    }
}
