/*
 * Checks that GsonProvider turns source-description JSON into the concrete classes chosen by
 * fields such as "integration" and "availabilityType", fills in defaults, and writes the selecting
 * field back out. JSON with an unknown DRM integration, or an ad description without one, must
 * fail with JsonParseException.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonParseException
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.valsafen.android.api.source.mediatailor.MediaTailorSource
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GsonProviderTest {

    @Test
    fun sourceDescriptionJsonPicksTheConcreteClasses() {
        val json = """{"sources":[
            {"src":"https://cdn.test/a.m3u8","type":"application/x-mpegurl",
             "drm":{"integration":"keyos","customdata":"top","widevine":{"licenseAcquisitionURL":"https://lic.test","customdata":"wv"}},
             "ssai":{"integration":"google-dai","availabilityType":"vod","videoID":"v1"}},
            {"src":"https://cdn.test/b.mpd","integration":"aws-mediatailor"}],
          "ads":[{"integration":"google-ima","sources":"https://ads.test/tag","timeOffset":"10"}]}"""

        val source = GsonProvider.fromJson(json, SourceDescription::class.java)

        val first = source.sources[0]
        // The MIME type "application/x-mpegurl" maps to SourceType.HLS. With no CMCD field in the
        // JSON, the mode defaults to DISABLED.
        assertEquals(SourceType.HLS, first.type)
        assertEquals(CMCDTransmissionMode.DISABLED, first.cmcdTransmissionMode)
        val drm = first.drm as KeyOSDRMConfiguration
        assertEquals("top", drm.customdata)
        // The top-level customdata and the Widevine block's own customdata stay separate: "top" on
        // the configuration, "wv" on its key system.
        assertEquals("wv", (drm.widevine as KeyOSKeySystemConfiguration).customdata)
        assertEquals("v1", (first.ssai as GoogleDaiVodConfiguration).videoID)
        // The second source has no type field; its integration alone selects MediaTailorSource.
        assertTrue(source.sources[1] is MediaTailorSource)
        val ad = source.ads.single() as GoogleImaAdDescription
        assertEquals("10", ad.timeOffset)
        // Serializing the ad writes its integration field back, so the output carries the value
        // that chose its subclass when it was read.
        assertTrue(GsonProvider.toJson(ad).contains("\"integration\":\"google-ima\""))
    }

    @Test(expected = JsonParseException::class)
    fun unknownDrmIntegrationIsRefused() {
        GsonProvider.fromJson("""{"integration":"nope"}""", DRMConfiguration::class.java)
    }

    @Test(expected = JsonParseException::class)
    fun adDescriptionWithoutIntegrationIsRefused() {
        GsonProvider.fromJson("""{"sources":"https://ads.test/tag"}""", AdDescription::class.java)
    }
}
