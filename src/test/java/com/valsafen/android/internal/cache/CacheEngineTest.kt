package com.valsafen.android.internal.cache

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpExchange
import com.valsafen.android.internal.cache.media3.CacheProvider
import com.valsafen.android.internal.cache.media3.ExoDownloadManager
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The media3 download engine of the cache (CacheProvider, ExoDownloadManager, CacheDownloaderFactory) on media served from this machine. */
@RunWith(RobolectricTestRunner::class)
class CacheEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val wavGate = CountDownLatch(1)
    private val states = mutableMapOf<String, MutableList<Int>>()
    private var failure: Exception? = null

    init {
        val segment = ByteArray(3000) { it.toByte() }
        server.on("/media/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            when {
                name == "tone.wav" -> exchange.send(wav())
                name == "slow.wav" -> exchange.send(wav(), gate = wavGate)
                name == "audio.m3u8" -> exchange.send(("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                    (1..3).joinToString("") { "#EXTINF:2.0,\ns$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray())
                name == "audio.mpd" -> exchange.send(("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">" +
                    "<Period><AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"44100\">" +
                    "<SegmentList duration=\"2\" timescale=\"1\"><Initialization sourceURL=\"init.mp4\"/>" +
                    (1..3).joinToString("") { "<SegmentURL media=\"s$it.m4s\"/>" } + "</SegmentList></Representation></AdaptationSet></Period></MPD>").toByteArray())
                name.startsWith("s") || name == "init.mp4" -> exchange.send(segment)
                else -> exchange.sendResponseHeaders(404, -1)
            }
        }
    }

    @After
    fun tearDown() {
        wavGate.countDown()
        server.close()
    }

    @Test
    fun downloadsProgressiveHlsAndDashAndFailsOn404() {
        val manager = startedManager()
        val sources = listOf("tone.wav" to MimeTypes.AUDIO_WAV, "audio.m3u8" to MimeTypes.APPLICATION_M3U8, "audio.mpd" to MimeTypes.APPLICATION_MPD)
        for ((name, mime) in sources) {
            manager.addOrUpdateDownload(request(name, mime))
            manager.resumeDownload(name)
        }
        manager.addOrUpdateDownload(request("missing.mp4", MimeTypes.VIDEO_MP4))
        manager.resumeDownload("missing.mp4")
        runUntil { sources.all { manager.getDownloadByRequestId(it.first)?.state == Download.STATE_COMPLETED } && states["missing.mp4"]?.last() == Download.STATE_FAILED }
        val cache = CacheProvider.getCache(context)
        assertEquals(wav().size.toLong(), manager.getDownloadByRequestId("tone.wav")!!.bytesDownloaded)
        assertTrue(cache.keys.containsAll(listOf("s1.ts", "s3.ts", "init.mp4", "s3.m4s").map { server.url("/media/$it").toString() }))
        assertNotNull(failure)
    }

    @Test
    fun pausesResumesAndRemovesFiles() {
        val manager = startedManager()
        val request = request("slow.wav", MimeTypes.AUDIO_WAV)
        manager.addOrUpdateDownload(request)
        runUntil { states["slow.wav"]?.last() == Download.STATE_STOPPED }
        manager.resumeDownload("slow.wav")
        runUntil { states["slow.wav"]?.last() == Download.STATE_DOWNLOADING }
        manager.pauseDownload("slow.wav")
        runUntil { states["slow.wav"]?.last() == Download.STATE_STOPPED }
        assertEquals(1000, manager.getDownloadByRequestId("slow.wav")!!.stopReason)
        wavGate.countDown()
        manager.resumeDownload("slow.wav")
        runUntil { states["slow.wav"]?.last() == Download.STATE_COMPLETED }
        val cache = CacheProvider.getCache(context)
        val key = server.url("/media/slow.wav").toString()
        assertEquals(wav().size.toLong(), cache.getCachedBytes(key, 0, -1))
        var removed = false
        manager.addListener(object : ExoDownloadManager.Listener {
            override fun onDownloadChanged(download: Download, finalException: Exception?) {}
            override fun onDownloadRemoved(download: Download) { removed = true }
        })
        manager.removeDownload(request)
        runUntil { removed }
        assertTrue(key !in cache.keys)
        assertEquals(null, manager.getDownloadByRequestId("slow.wav"))
    }

    private fun startedManager(): ExoDownloadManager {
        // the device is online: media3's download requirements want a validated network
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val manager = CacheProvider.getDownloadManager(context, NetworkManager(null, ContextNetworkFactory(context)))
        manager.addListener(object : ExoDownloadManager.Listener {
            override fun onDownloadChanged(download: Download, finalException: Exception?) {
                states.getOrPut(download.request.id) { mutableListOf() } += download.state
                finalException?.let { failure = it }
            }
            override fun onDownloadRemoved(download: Download) {}
        })
        val ready = CoroutineScope(Dispatchers.Main).async { manager.ensureInitialized() }
        runUntil { ready.isCompleted }
        return manager
    }

    private fun request(name: String, mime: String) =
        DownloadRequest.Builder(name, Uri.parse(server.url("/media/$name").toString())).setMimeType(mime).build()

    /** Robolectric's clock is paused: it is advanced in bounded steps while the download threads run (media3 retries a failed download five times, some 15 s). */
    private fun runUntil(done: () -> Boolean) {
        repeat(800) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
        throw AssertionError("not reached; states: $states, failure: $failure")
    }

    private fun HttpExchange.send(body: ByteArray, gate: CountDownLatch? = null) {
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body, 0, body.size / 2)
        responseBody.flush()
        gate?.await(20, TimeUnit.SECONDS)
        responseBody.write(body, body.size / 2, body.size - body.size / 2)
    }

    /** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun wav(): ByteArray {
        val samples = 8000
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeBytes("RIFF"); writeInt(Integer.reverseBytes(36 + samples * 2)); writeBytes("WAVEfmt ")
            writeInt(Integer.reverseBytes(16)); writeShort(java.lang.Short.reverseBytes(1).toInt()); writeShort(java.lang.Short.reverseBytes(1).toInt())
            writeInt(Integer.reverseBytes(8000)); writeInt(Integer.reverseBytes(16000)); writeShort(java.lang.Short.reverseBytes(2).toInt()); writeShort(java.lang.Short.reverseBytes(16).toInt())
            writeBytes("data"); writeInt(Integer.reverseBytes(samples * 2))
            repeat(samples) { writeShort(java.lang.Short.reverseBytes((sin(it * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort()).toInt()) }
        }
        return out.toByteArray()
    }
}
