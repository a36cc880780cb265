package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.CompanionAd
import com.valsafen.android.api.ads.UniversalAdId
import com.valsafen.android.api.ads.ima.GoogleImaAd
import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * Represents an IMA ad.
 */
class ImaAd (
    /**
     * Wrapped IMA SDK ad object.
     */
    private val imaAd: Ad,
    /**
     * Reference to the [ImaAdBreak] in which this ad is placed within the [ContentPlayer].
     */
    private val adBreak: ImaAdBreak,
    /*
     * IntegrationKind enum in ValsaFen SDK representing the ad source.
     */
    private val adIntegrationKind: AdIntegrationKind) : GoogleImaAd {

    /**
     * Most getters delegate to the wrapped ad on each call, so values follow it.
     */
    override fun getId(): String = imaAd.adId

    /**
     * Returns the ad system defined in the ad resource.
     */
    override fun getAdSystem(): String = imaAd.adSystem

    /**
     * The type of ad.
     */
    override fun getType() = if (imaAd.isLinear()) "linear" else "nonlinear"


    /**
     * Returns an integer value representing the skipoffsetVAST attribute defined in the ad resource.
     */
    override fun getSkipOffset() = imaAd.skipTimeOffset.toInt()

    /**
     * Returns an integer value representing the media bitrate defined in the VAST media file.
     */
    override fun getVastMediaBitrate() = imaAd.vastMediaBitrate


    /**
     * The [ImaAdBreak] in which this [ImaAd] is placed within the [ContentPlayer].
     */
    override fun getAdBreak(): AdBreak = adBreak

    /**
     * A list of all ad companions corresponding to the same creative of an ad.
     */
    override fun getCompanions(): List<CompanionAd> { return companions.value }
    /**
     * Wrappers are built once on first access and the same list is returned afterwards.
     */
    private val companions = lazy { loadCompanions() }

    /**
     * The creativeId of the ad.
     */
    override fun getCreativeId() = imaAd.creativeId

    /**
     * The wrapped IMA SDK ad object.
     */
    override fun getImaAd() = imaAd

    /**
     * What type of ad source was used to create this ad break.
     */
    override fun getIntegration() = adIntegrationKind

    /**
     * A list of the ids associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override fun getWrapperAdIds() = imaAd.adWrapperIds.toList()

    /**
     * A list of the AdSystem associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override fun getWrapperAdSystems() = imaAd.adWrapperSystems.toList()

    /**
     * A list of the creative ids associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override fun getWrapperCreativeIds() = imaAd.adWrapperCreativeIds.toList()

    /**
     * A list of arbitrary ad specific data passed through from the ad server response.
     * This data can be used to communicate data such as ad parameters and ad pod metadata
     * based on logic built in the Javascript in the ad.
     */
    override fun getTraffickingParameters(): String = imaAd.traffickingParameters

    /**
     * Returns the universal ad Ids of the ad.
     */
    override fun getUniversalAdIds(): List<UniversalAdId> = universalAdIds.value
    /**
     * Built once on first access, like the companions.
     */
    private val universalAdIds = lazy { loadUniversalAdIds() }

    override fun getCustomIntegration(): String? {
        return null
    }

    override fun getCustomData(): Any? {
        return null
    }

    /**
     * One wrapper per companion, in the wrapped ad's order.
     */
    private fun loadCompanions(): List<ImaCompanionAd> { return imaAd.companionAds.map{ ImaCompanionAd(it) } }

    private fun loadUniversalAdIds(): List<ImaUniversalAdIdWrapper> { return imaAd.universalAdIds.map{ ImaUniversalAdIdWrapper(it) } }
}
