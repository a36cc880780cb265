/*
 * Lets integrators drive IMA directly. requestAds sends a prepared IMA request at once, and
 * schedule queues the ads of an ad description. The rendering settings can be read or replaced,
 * and focus hands focus to the current ad.
 */
package com.valsafen.android.api.ads.ima

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.valsafen.android.api.Integration
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription

/**
 * The Google IMA integration of a player: plays the ads of IMA ad tags.
 */
interface GoogleImaIntegration : Integration {
    /** Requests the ads of a ready IMA request now. */
    fun requestAds(adsRequest: AdsRequest, adsRenderingSettings: AdsRenderingSettings?)

    /** Schedules the ads of an ad description at its time offset. */
    fun schedule(googleImaAdDescription: GoogleImaAdDescription)

    /**
     * Nullable, and separate from the settings that requestAds takes with each call.
     */
    fun getAdsRenderingSettings(): AdsRenderingSettings?

    fun setAdsRenderingSettings(adsRenderingSettings: AdsRenderingSettings?)

    /** Gives the focus to the current ad, as after its icon is tapped. */
    fun focus()
}
