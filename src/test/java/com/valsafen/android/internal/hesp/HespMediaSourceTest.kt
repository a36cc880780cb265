/*
 * Drives a HESP media source, built on the SDK's network stack, against a LiveServer that serves
 * one stream "s", with no player involved. The test prepares the source and waits for the timeline
 * it reports, then checks the live window and the server's time request. Next it creates and
 * prepares a period, selects the first video track, keeps loading going, and checks the order of
 * the segment requests the server recorded. waitFor connects the background loading threads to the
 * paused main looper, so callbacks posted there can run.
 */
package com.valsafen.android.internal.hesp

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource
import com.valsafen.android.internal.player.media3.SourcePayload
import live.LiveServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HESP playback as far as it runs without the player: manifest, clock, live timeline, requests. */
@RunWith(RobolectricTestRunner::class)
class HespMediaSourceTest {
    /**
     * The stream key "s" is the path segment that appears in the manifest and segment URLs below.
     */
    private val server = LiveServer().also { it.streams["s"] = LiveServer.Stream("s") }
    private val network = NetworkManager(null, ContextNetworkFactory(RuntimeEnvironment.getApplication()))

    @After
    fun close() = server.close()

    /**
     * Polls every 10 ms for up to 10 s and idles the main looper on each round, so work posted
     * there by loading threads gets run. The final assertion fails the test if the timeout is
     * reached.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    @Test
    fun theManifestGivesALiveTimelineAndTrackRequestsFollowTheEmsgIndex() {
        val src = "${server.url}hesp/s/manifest.json"
        // The typed HESP source is packed as a bundle into the media item's metadata extras, next
        // to the plain URI.
        val payload = SourcePayload(TypedSource(src, type = SourceType.HESP), emptyList()).toBundle()
        val item = MediaItem.Builder().setUri(src).setMediaMetadata(MediaMetadata.Builder().setExtras(payload).build()).build()
        // Any DRM request is answered with DRM_UNSUPPORTED.
        val source = HespMediaSource.HespMediaSourceFactory(NetworkHttpDataSource.NetworkDataSourceFactory(network))
            .setDrmSessionManagerProvider { DrmSessionManager.DRM_UNSUPPORTED }
            .createMediaSource(item)
        var timeline: Timeline? = null
        // The caller only stores the timeline. Preparation finishes later, so the test waits for
        // the timeline on the next line.
        source.prepareSource({ _, t -> timeline = t }, DefaultBandwidthMeter.getSingletonInstance(RuntimeEnvironment.getApplication()).transferListener, PlayerId.UNSET)
        waitFor { timeline != null }

        val window = timeline!!.getWindow(0, Timeline.Window())
        assertTrue(window.isLive())
        // The window is 30 s long, given in microseconds.
        assertEquals(30_000_000L, window.durationUs)
        // The window ends at the live point: now, on the stand-in's clock.
        assertEquals(System.currentTimeMillis() - 30_000.0, window.windowStartTimeMs.toDouble(), 2_000.0)
        // The source asked the server for its time before it built the window.
        assertTrue(server.requests.contains("/time"))

        // The allocator hands out 64 KiB buffers, and the period starts at position 0.
        val period = source.createPeriod(MediaSource.MediaPeriodId(PERIOD_UID), DefaultAllocator(true, 65_536), 0)
        // Whenever the period asks to keep loading, the callback loads again at once, so segment
        // requests continue without a player loop.
        period.prepare(object : MediaPeriod.Callback {
            override fun onPrepared(mediaPeriod: MediaPeriod) {}
            override fun onContinueLoadingRequested(source: MediaPeriod) { source.continueLoading(LoadingInfo.Builder().build()) }
        }, 0)
        val groups = period.trackGroups
        // The groups come in this order: video, its timecode track, audio, and ID3 for the audio.
        assertEquals(listOf("VID-0", "timecode-vid-0", "AUD-0", "ID3-AUD-0"), (0 until groups.length).map { groups[it].id })
        // Only slot 0 gets a selection (its first format), and the other three stay null, so only
        // video segment requests are expected.
        val selections = arrayOf<ExoTrackSelection?>(FixedTrackSelection(groups[0], 0), null, null, null)
        period.selectTracks(selections, BooleanArray(4), arrayOfNulls<SampleStream>(4), BooleanArray(4), 0)
        period.continueLoading(LoadingInfo.Builder().build())
        // The initialization request at 0 carries initdata index 1; continuation requests go on from there.
        waitFor { server.requests.contains("/hesp/s/video/v360/cont/2") }
        // take(3) ignores any later continuation requests that arrive before the check runs.
        assertEquals(listOf("/hesp/s/video/v360/init/0", "/hesp/s/video/v360/cont/1", "/hesp/s/video/v360/cont/2"),
            server.requests.filter { it.contains("v360") }.take(3))
        // The period is released before its source.
        source.releasePeriod(period)
        source.releaseSource { _, _ -> }
    }
}
