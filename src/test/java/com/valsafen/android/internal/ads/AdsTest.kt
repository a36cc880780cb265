/*
 * Tests the ads manager with an integrator's server-side integration, and the AdsApiWrapper that
 * follows generic, IMA and DAI ads. The init block registers a handler under my-ssai. On each
 * setSource, the handler builds one break at 10 s holding two 5 s ads through its controller, or
 * throws when failSource is set. The controller is kept so the tests can drive the ads by hand.
 * adsEvents records every ads event type in order. setSource runs the manager's asynchronous
 * source setting and idles the looper so its callback has run before returning.
 */
package com.valsafen.android.internal.ads

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.AdBreakInit
import com.valsafen.android.api.ads.AdInit
import com.valsafen.android.api.ads.ServerSideAdIntegrationController
import com.valsafen.android.api.ads.ServerSideAdIntegrationHandler
import com.valsafen.android.api.ads.dai.GoogleDaiIntegration
import com.valsafen.android.api.ads.wrapper.AdEventListener
import com.valsafen.android.api.ads.wrapper.AdsApiWrapper
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import com.valsafen.android.api.event.ads.AdIntegrationKind
import com.valsafen.android.internal.ads.AdsTestKit.Companion.imaAd
import com.valsafen.android.internal.ads.AdsTestKit.Companion.sdk
import com.valsafen.android.internal.ads.ima.ImaAdEventDispatcher
import com.valsafen.android.internal.ads.ima.ImaAd
import com.valsafen.android.internal.ads.ima.ImaAdBreak
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Custom server-side ads through the player's ads, and the ads API wrapper over them, IMA and DAI. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Holds a view in an activity, with its player, its ads manager and a media server.
     */
    private val kit = AdsTestKit()
    private val adsEvents = mutableListOf<String>()
    private lateinit var controller: ServerSideAdIntegrationController
    /**
     * Read each time the handler runs, so setting it between calls makes the next setSource fail.
     */
    private var failSource = false

    init {
        kit.ads.addAllEventListener { adsEvents += it.type.toString() }
        // The integrator's handler: its server's ads are a break of two at 10 s.
        kit.ads.registerServerSideIntegration("my-ssai") { c ->
            controller = c
            object : ServerSideAdIntegrationHandler {
                override suspend fun setSource(source: SourceDescription): SourceDescription {
                    // check throws IllegalStateException with this message, which the first test
                    // expects to see as an AD_ERROR.
                    check(!failSource) { "ad server down" }
                    // Every successful setSource creates a new break and two new ads.
                    val adBreak = c.createAdBreak(AdBreakInit(timeOffset = 10, id = "break"))
                    c.createAd(AdInit(type = "linear", id = "ad1", duration = 5), adBreak)
                    c.createAd(AdInit(type = "linear", id = "ad2", duration = 5), adBreak)
                    return source
                }
            }
        }
    }

    @After
    fun close() = kit.close()

    /**
     * Returns whatever the callback passed, or null if it hasn't been called after 100 ms of
     * looper time.
     */
    private fun setSource(source: SourceDescription): SourceDescription? {
        var result: SourceDescription? = null
        kit.ads.setSource(source) { result = it }
        kit.idle(100)
        return result
    }

    @Test
    fun aCustomServerSideIntegrationPlaysItsBreakOfTwoAdsAndAFatalErrorReachesThePlayer() {
        val source = kit.wav()
        assertEquals(source, setSource(source))
        // The handler's two ads, in creation order.
        val (ad1, ad2) = controller.ads
        controller.beginAd(ad1)
        assertTrue(kit.ads.isPlaying)
        assertEquals("break", kit.ads.currentAdBreak?.id)
        assertEquals(listOf(ad1), kit.ads.currentAds)
        // Progress 0.3 passes the first quartile, and 0.8 passes both the midpoint and the third
        // quartile. The step back to 0.6 raises nothing, as the list below shows.
        controller.updateAdProgress(ad1, 0.3)
        controller.updateAdProgress(ad1, 0.8)
        controller.updateAdProgress(ad1, 0.6)
        controller.endAd(ad1)
        controller.beginAd(ad2)
        // The handler doesn't skip: the integration skips the ad itself, which ends the break.
        kit.ads.skip()
        // Skipping ad2, the last ad of the break, also ends the break.
        assertFalse(kit.ads.isPlaying)
        // Removes the only break. The idle lets queued events arrive before the list is compared.
        controller.removeAdBreak(controller.adBreaks.single())
        kit.idle(100)
        // The order is exact: the break and its two ads are added, then ad1 begins, passes its
        // quartiles and ends, then ad2 begins and is skipped, which closes the break before it is
        // removed.
        assertEquals(
            listOf("addadbreak", "addad", "addad", "adbreakbegin", "adbegin", "adfirstquartile", "admidpoint", "adthirdquartile", "adend",
                "adbegin", "adskip", "adbreakend", "adbreakchange", "adbreakchange", "removeadbreak"),
            adsEvents,
        )

        val errors = mutableListOf<ErrorEvent>()
        kit.player.addEventListener(PlayerEventTypes.ERROR) { errors += it }
        // From here on the handler throws.
        failSource = true
        // A failed setSource leaves the result null.
        assertNull(setSource(source))
        // single() also requires that exactly one player error was raised, carrying the handler's
        // message.
        assertEquals(ErrorCode.AD_ERROR, errors.single().errorObject.code)
        assertEquals("ad server down", errors.single().errorObject.message)
    }

    @Test
    fun theAdsApiWrapperFollowsTheGenericImaAndDaiAdsOfEachSource() {
        // The integrator's DAI integration: one ad break from 10 s to 40 s.
        val dai = object : GoogleDaiIntegration {
            // A CuePoint proxy with start 10 000 ms and end 40 000 ms, which the wrapper turns
            // into a break at offset 10.
            override val cuePoints = listOf(sdk(CuePoint::class.java, "getStartTimeMs" to 10_000L, "getEndTimeMs" to 40_000L))
            override fun getType() = IntegrationType.GOOGLE_DAI
        }
        val heard = mutableListOf<String>()
        val wrapper = AdsApiWrapper()
        // The wrapper follows the kit's player, its IMA integration and this DAI integration
        // together.
        wrapper.initialize(kit.player, kit.ima, dai)
        wrapper.addAllEventsListener(object : AdEventListener {
            // Each entry is the event type followed by the ad's id or the break's time offset, so
            // one list holds both kinds of event.
            override fun onAdEvent(type: EventType<*>, ad: Ad?, adData: Map<String, String>?, adError: AdError?) { heard += "$type ${ad?.id}" }
            override fun onAdBreakEvent(type: EventType<*>, adBreak: AdBreak?, adData: Map<String, String>?, adError: AdError?) { heard += "$type ${adBreak?.timeOffset}" }
        })

        // A plain source: the player's own ad events, here of the custom integration.
        wrapper.setSource(setSource(kit.wav()))
        // The setSource above ran the handler, so controller.ads holds ad1 and ad2.
        controller.beginAd(controller.ads.first())
        kit.idle(100)
        assertTrue(wrapper.isPlaying())
        assertEquals("break", wrapper.getCurrentAdBreak()?.id)
        assertEquals(listOf("ad1"), wrapper.getCurrentAds().map { it?.id })
        wrapper.skip()
        kit.idle(100)
        assertFalse(wrapper.isPlaying())
        // The break offset shows as 10, in seconds.
        assertEquals(listOf("adbreakbegin 10", "adbegin ad1", "adskip ad1"), heard.take(3))

        // An IMA source: the IMA events.
        heard.clear()
        // An IMA ad description on the source switches the wrapper to IMA events.
        wrapper.setSource(kit.wav(GoogleImaAdDescription(kit.url("/vast.xml"))))
        // Sends IMA events into the kit's ads manager, so no IMA SDK is needed.
        val relay = ImaAdEventDispatcher(kit.ads)
        // Wraps a proxied IMA ad in an ImaAd whose break sits at the ad's offset and carries the
        // ad's pod info.
        fun ad(id: String, position: Int, total: Int, offset: Double): ImaAd {
            val imaAd = imaAd(id, position, total, offset)
            return ImaAd(imaAd, ImaAdBreak(offset, AdIntegrationKind.GOOGLE_IMA).apply { setAdPodInfo(imaAd.adPodInfo) }, AdIntegrationKind.GOOGLE_IMA)
        }
        // STARTED for a lone ad at 0 s, which the wrapper reports under IMA's own type name.
        relay.dispatchImaEvent(AdEventType.STARTED, ad("ima", 1, 1, 0.0), null)
        kit.idle(100)
        assertEquals(listOf("STARTED ima"), heard)

        // A DAI stream: breaks and ads rebuilt from its cue points and IMA events.
        heard.clear()
        // A DAI VOD configuration on the source switches the wrapper to DAI, where breaks come
        // from the cue points.
        wrapper.setSource(SourceDescription(listOf(TypedSource(kit.url("/media/tone.wav"), ssai = GoogleDaiVodConfiguration()))))
        // CUEPOINTS_CHANGED carries no ad. Afterwards the scheduled breaks come from the one cue
        // point, whose start of 10 000 ms gives offset 10.
        relay.dispatchImaEvent(AdEventType.CUEPOINTS_CHANGED, null, null)
        kit.idle(100)
        assertEquals(listOf(10), wrapper.getScheduledAdBreaks()!!.map { it?.timeOffset })
        // The first of a pod of two, at the cue point's 10 s.
        val daiAd = ad("dai1", 1, 2, 10.0)
        relay.dispatchImaEvent(AdEventType.STARTED, daiAd, null)
        relay.dispatchImaEvent(AdEventType.MIDPOINT, daiAd, null)
        kit.idle(100)
        assertTrue(wrapper.isPlaying())
        // The ad's offset of 10.0 places it in the break built from the cue point.
        assertEquals(10, wrapper.getCurrentAdBreak()?.timeOffset)
        assertEquals(listOf("dai1"), wrapper.getCurrentAds().map { it?.id })
        // The break's end comes without an ad.
        relay.dispatchImaEvent(AdEventType.AD_BREAK_ENDED, null, null)
        kit.idle(100)
        assertFalse(wrapper.isPlaying())
        // AD_BREAK_STARTED was never dispatched: the wrapper raises it when the break's first ad
        // starts.
        assertEquals(listOf("AD_BREAK_STARTED 10", "STARTED dai1", "MIDPOINT dai1", "AD_BREAK_ENDED 10"), heard)
    }
}
