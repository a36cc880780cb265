/*
 * The contract an ad-playing integration meets so that AdsManager can schedule and skip its ads
 * and ask which ad break and ads are current.
 */
package com.valsafen.android.internal.ads

import com.valsafen.android.api.Integration
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.source.addescription.AdDescription

/**
 * An integration that plays ads; the player's [AdsManager] asks it for its ad state.
 */
internal interface AdsIntegration : Integration {
    /**
     * AdsManager skips an integration only while this is true.
     */
    val isAdPlaying: Boolean

    fun getCurrentAdBreak(): AdBreak?

    fun getCurrentAds(): List<Ad>

    fun getScheduledAds(): List<Ad>

    fun schedule(adDescription: AdDescription)

    fun skip()
}
