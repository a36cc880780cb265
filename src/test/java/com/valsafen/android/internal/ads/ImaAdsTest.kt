/*
 * Tests the IMA client-side ad path up to the SDK's calls: requests at the offsets of a source's
 * ad descriptions, the controller's handling of IMA ad events, pending requests, pod ordering, the
 * ad media player's callbacks and OMID friendly obstructions. No IMA SDK produces events here.
 * Events are built with the kit's proxies and fed straight to the integration's controller, which
 * part() reads from private fields by reflection. adsEvents records the generic ads event types in
 * order, and adBegins records the id of each ad that began.
 */
package com.valsafen.android.internal.ads

import android.view.View
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.valsafen.android.ads.ima.R
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.api.ads.OmidFriendlyObstructionPurpose
import com.valsafen.android.api.ads.ima.GoogleImaAdEventType
import com.valsafen.android.api.event.ads.SingleAdEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.internal.ads.AdsTestKit.Companion.imaAd
import com.valsafen.android.internal.ads.AdsTestKit.Companion.imaEvent
import com.valsafen.android.internal.ads.AdsTestKit.Companion.sdk
import com.valsafen.android.internal.ads.ima.ImaAdController
import com.valsafen.android.internal.ads.ima.ImaAdsController
import com.valsafen.android.internal.ads.ima.ImaAdsLoader
import com.valsafen.android.internal.player.TestMedia.serveMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** IMA client-side ads: the integration, its controllers and the ad media player, up to the IMA SDK's calls. */
@RunWith(RobolectricTestRunner::class)
class ImaAdsTest {
    private val kit = AdsTestKit()
    private val adsEvents = mutableListOf<String>()
    private val adBegins = mutableListOf<String?>()

    init {
        kit.ads.addAllEventListener {
            // IMA-specific types are left out, so the lists compare only generic ad events.
            if (it.type !is GoogleImaAdEventType) adsEvents += it.type.toString()
            // adbegin events are SingleAdEvents; the cast gives the id of the ad that began, or
            // null.
            if (it.type.toString() == "adbegin") adBegins += (it as SingleAdEvent<*>).ad?.id
        }
    }

    @After
    fun close() = kit.close()

    /**
     * Null until the integration first makes the ad layer, so tests check its absence as well as
     * its visibility.
     */
    private fun imaLayer(): View? = kit.view.findViewById(R.id.theo_ima_container)

    /** A private part of [owner] as the program made it. */
    private inline fun <reified T> part(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** The IMA integration's controller, with an ads request sent to IMA through the integration. */
    private fun controller(): ImaAdsController {
        // Each call sends a new ads request, so the adsManager field read next is the controller
        // in use after that request.
        kit.ima.requestAds(ImaSdkFactory.getInstance().createAdsRequest().apply { setAdTagUrl(kit.url("/vast.xml")) }, null)
        // The field is read by name, so renaming it breaks these tests at run time, not at compile
        // time.
        return part(kit.ima, "adsManager")
    }

    @Test
    fun adDescriptionsOfTheSourceAreRequestedFromImaAtTheirOffsets() {
        val ima = kit.ima
        val events = mutableListOf<String>()
        ima.addAllEventListener { events += it.type.toString() }
        // Sets a source and gives it 200 ms of looper time to apply.
        fun setSource(source: SourceDescription) {
            kit.player.source = source
            kit.idle(200)
        }
        val tag = kit.url("/vast.xml")

        // A pre-roll: play requests its ads from IMA, with the ad layer made and hidden, and holds the content.
        setSource(kit.wav(GoogleImaAdDescription(tag, "start")))
        kit.player.play()
        // After a second of looper time with the pre-roll pending, the content is still at 0.
        kit.idle(1000)
        // The layer exists but stays hidden while ads are being requested.
        assertEquals(View.GONE, imaLayer()!!.visibility)
        assertEquals(0.0, kit.content.currentTime, 0.0)
        // The player raised play but not playing, so the content is being held.
        assertTrue(events.contains("play"))
        assertFalse(events.contains("playing"))

        // A mid-roll at 50% of 20 s of content: requested once the content passes 10 s. (Robolectric's audio sink
        // takes what is buffered at once, so a short file could pass its middle between two looks.)
        kit.server.serveMedia(segments = 20, folder = "/mid/")
        // 50% of 20 s of content puts the mid-roll at 10 s.
        setSource(SourceDescription(listOf(TypedSource(kit.url("/mid/index.m3u8"))), ads = listOf(GoogleImaAdDescription(tag, "50%"))))
        // Setting the source requests nothing for the mid-roll, so no layer exists yet.
        assertNull(imaLayer())
        kit.player.play()
        // Content passes 0.5 s, showing playback started well before the mid-roll point.
        kit.waitUntil { kit.content.currentTime > 0.5 }
        assertNull(imaLayer())
        // Allows up to 60 s of looper time for the content to reach 10 s and for the request to
        // make the layer.
        kit.waitUntil(seconds = 60) { imaLayer() != null }
        // The layer appeared only once the content had reached 10 s.
        assertTrue(kit.content.currentTime >= 10.0)

        // The malformed offset 1:3x makes schedule throw NumberFormatException.
        assertThrows(NumberFormatException::class.java) { ima.schedule(GoogleImaAdDescription(tag, "1:3x")) }
    }

    @Test
    fun imaEventsShowTheAdLayerPauseAndResumeTheContentAndReachTheAds() {
        // Robolectric's audio sink takes what is buffered at once, so a short file can reach its end before the
        // ads pause it: a ten-minute HLS stream, buffered a segment at a time, is still playing.
        kit.server.serveMedia(segments = 600, folder = "/long/")
        kit.player.source = SourceDescription(listOf(TypedSource(kit.url("/long/index.m3u8"))))
        kit.player.play()
        // Content must be playing before the ad events, so there is playback to pause.
        kit.waitUntil { kit.content.currentTime > 0.2 }
        val playerEvents = mutableListOf<String>()
        // Added after playback started, so this list holds what happens from this point on.
        kit.content.addAllEventListener { playerEvents += it.type.toString() }
        val c = controller()
        // Two ads of one pod at 0 s, at positions 1 and 2 of 2.
        val (ad1, ad2) = imaAd("a1", 1, 2) to imaAd("a2", 2, 2)

        c.onAdEvent(imaEvent(AdEventType.LOADED, ad1))
        // CONTENT_PAUSE_REQUESTED pauses the content and shows the ad layer within 300 ms of
        // looper time.
        c.onAdEvent(imaEvent(AdEventType.CONTENT_PAUSE_REQUESTED, ad1))
        kit.idle(300)
        assertTrue(kit.content.isPaused)
        assertEquals(View.VISIBLE, imaLayer()!!.visibility)
        // The time is kept to show it doesn't move while the ads play.
        val pausedAt = kit.content.currentTime
        // ad1's full run of events produces adbegin, the three quartiles and adend.
        listOf(AdEventType.STARTED, AdEventType.FIRST_QUARTILE, AdEventType.MIDPOINT, AdEventType.THIRD_QUARTILE, AdEventType.COMPLETED)
            .forEach { c.onAdEvent(imaEvent(it, ad1)) }
        // ad2 has no LOADED and no quartiles: STARTED adds and begins it, and COMPLETED ends it.
        c.onAdEvent(imaEvent(AdEventType.STARTED, ad2))
        c.onAdEvent(imaEvent(AdEventType.COMPLETED, ad2))
        kit.idle(300)
        // Exactly equal: the content time didn't advance while the ads played.
        assertEquals(pausedAt, kit.content.currentTime, 0.0)
        // These three must appear among the content player's events; others may appear too.
        assertTrue(playerEvents.containsAll(listOf("pause", "playing", "durationchange")))

        // CONTENT_RESUME_REQUESTED carries no ad. The content resumes and moves past its paused
        // time.
        c.onAdEvent(imaEvent(AdEventType.CONTENT_RESUME_REQUESTED))
        kit.waitUntil { kit.content.currentTime > pausedAt }
        assertEquals(View.GONE, imaLayer()!!.visibility)
        // The ended break was taken off its offset: the next one there is a new break.
        c.onAdEvent(imaEvent(AdEventType.LOADED, imaAd("b1", 1, 1)))
        kit.idle(100)
        // Each ad is added before it begins. a1 also gets adloaded from LOADED, while a2 goes
        // straight from addad to adbegin. b1 opens a new break at the same offset.
        assertEquals(
            listOf("addadbreak", "addad", "adloaded", "adbreakbegin", "adbegin", "adfirstquartile", "admidpoint", "adthirdquartile", "adend",
                "addad", "adbegin", "adend", "adbreakend", "removeadbreak", "addadbreak", "addad", "adloaded"),
            adsEvents,
        )
        // Only two ads began; b1 was only loaded.
        assertEquals(listOf("a1", "a2"), adBegins)
    }

    @Test
    fun anAdsRequestAfterASourceChangeGoesToImaThoughTheOneBeforeWasNeverAnswered() {
        // This first request is never answered, since no ad events are fed.
        val c = controller()
        kit.player.source = kit.wav()
        kit.idle(200)
        controller()
        // After the source change and the second request, the first controller has no pending
        // requests left.
        assertTrue(part<Collection<*>>(c, "pendingRequests").isEmpty())
    }

    @Test
    fun podAdsArrivingOutOfOrderKeepTheirPlaces() {
        val c = controller()
        // Position 2 starts before position 1, and each gets only a STARTED.
        c.onAdEvent(imaEvent(AdEventType.STARTED, imaAd("second", 2, 2)))
        c.onAdEvent(imaEvent(AdEventType.STARTED, imaAd("first", 1, 2)))
        kit.idle(100)
        // One break for the pod, with each ad added as it starts.
        assertEquals(listOf("addadbreak", "addad", "adbegin", "addad", "adbegin"), adsEvents)
        // The ads began in arrival order.
        assertEquals(listOf("second", "first"), adBegins)
    }

    @Test
    fun theAdMediaPlayerLoadsPlaysPausesAndStopsWithItsCallbacks() {
        val calls = mutableListOf<String>()
        val callback = object : VideoAdPlayer.VideoAdPlayerCallback {
            override fun onPlay(info: AdMediaInfo) { calls += "play" }
            override fun onVolumeChanged(info: AdMediaInfo, volume: Int) { calls += "volume $volume" }
            override fun onPause(info: AdMediaInfo) { calls += "pause" }
            // Progress is recorded only when the last entry isn't progress, so a run of updates
            // counts once.
            override fun onAdProgress(info: AdMediaInfo, progress: VideoProgressUpdate) { if (calls.last() != "progress") calls += "progress" }
            override fun onLoaded(info: AdMediaInfo) { calls += "loaded" }
            override fun onResume(info: AdMediaInfo) { calls += "resume" }
            override fun onEnded(info: AdMediaInfo) { calls += "ended" }
            override fun onContentComplete() { calls += "content complete" }
            override fun onError(info: AdMediaInfo) { calls += "error" }
            override fun onBuffering(info: AdMediaInfo) {}
        }
        // The ad media player as the IMA integration's controller makes it for its first request.
        val loader = part<ImaAdsLoader>(controller(), "adsLoader")
        loader.addCallback(callback)
        // A pod info that answers only defaults: zeros and nulls.
        val pod = sdk(AdPodInfo::class.java)
        // HLS ad media: with a progressive file, media3 1.10.1 can fail its startLoading check when a load is
        // cancelled as the preloading player turns its tracks off and on again (about one load in 25 here).
        // Robolectric's audio sink takes what is buffered at once, so the last segment is held until the pause
        // has been looked at: else the ad could reach its end while paused.
        val lastSegment = URL(kit.url("/media/seg2.m4s")).readBytes()
        // Counted down once the pause has been checked, which lets the held last segment be
        // served.
        val looked = CountDownLatch(1)
        kit.server.serveMedia(folder = "/ad/")
        // Serves seg2 under /ad/ only after the latch opens, sending the bytes read earlier from
        // /media/.
        kit.server.on("/ad/seg2.m4s") {
            // The wait ends after 20 s of real time even if the latch never opens.
            looked.await(20, TimeUnit.SECONDS)
            it.sendResponseHeaders(200, lastSegment.size.toLong())
            it.responseBody.write(lastSegment)
        }
        val media = AdMediaInfo(kit.url("/ad/index.m3u8"))

        // With nothing loaded, progress is IMA's not-ready value.
        assertEquals(VideoProgressUpdate.VIDEO_TIME_NOT_READY, loader.adProgress)
        loader.loadAd(media, pod)
        kit.waitUntil { "loaded" in calls }
        // Once loaded, progress is 0 ms of a 3000 ms duration.
        assertEquals(VideoProgressUpdate(0, 3000), loader.adProgress)
        loader.playAd(media)
        // Waits for more than half a second of play and at least one progress callback.
        kit.waitUntil { loader.adProgress.currentTimeMs > 500 && "progress" in calls }
        loader.pauseAd(media)
        // After 300 ms to settle, a further 300 ms must leave the time unchanged.
        kit.idle(300)
        val pausedAt = loader.adProgress.currentTimeMs
        kit.idle(300)
        assertEquals(pausedAt, loader.adProgress.currentTimeMs)
        looked.countDown()
        // Muting shows up both as a volume 0 callback and in volume.
        loader.setMuted(true)
        assertEquals(0, loader.volume)
        // Playing again after a pause is reported as resume, not play.
        loader.playAd(media)
        kit.waitUntil { "ended" in calls }
        loader.stopAd(media)
        // onContentEnded produces the content complete callback.
        loader.onContentEnded()
        // Progress is told at each time update; whether one comes between the resume and the end is a matter of timing.
        assertEquals(listOf("loaded", "play", "progress", "pause", "volume 0", "resume", "ended", "content complete"),
            calls.filterIndexed { index, call -> call != "progress" || index == calls.indexOf("progress") })

        calls.clear()
        val missing = AdMediaInfo(kit.url("/media/missing.wav"))
        // The missing file makes loading and playing end in the error callback.
        loader.loadAd(missing, pod)
        loader.playAd(missing)
        kit.waitUntil { "error" in calls }
        loader.release()
    }

    @Test
    fun friendlyObstructionsAddedAndRemovedReachTheImaController() {
        val early = OmidFriendlyObstruction(View(kit.activity), OmidFriendlyObstructionPurpose.VIDEO_CONTROLS, "controls")
        // Added before the controller exists.
        kit.ads.omid.addFriendlyObstruction(early)
        val c = controller()
        // The renderer comes from the controller's private adsRenderer field.
        val renderer = part<ImaAdController>(c, "adsRenderer")
        val late = OmidFriendlyObstruction(View(kit.activity), OmidFriendlyObstructionPurpose.CLOSE_AD)
        kit.ads.omid.addFriendlyObstruction(late)
        // Both obstructions are present, in order: the one added before the controller existed and
        // the one added after.
        assertEquals(listOf(early, late), renderer.friendlyObstructions)
        // Removing all of them through OMID also empties the renderer's list.
        kit.ads.omid.removeAllFriendlyObstructions()
        assertTrue(renderer.friendlyObstructions.isEmpty())
    }
}
