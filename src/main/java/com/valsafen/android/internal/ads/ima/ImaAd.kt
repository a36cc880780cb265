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
    override val imaAd: Ad,
    /**
     * Reference to the [ImaAdBreak] in which this ad is placed within the [ContentPlayer].
     */
    override val adBreak: ImaAdBreak,
    /*
     * IntegrationKind enum in ValsaFen SDK representing the ad source.
     */
    private val adIntegrationKind: AdIntegrationKind) : GoogleImaAd {

    /**
     * Most getters delegate to the wrapped ad on each call, so values follow it.
     */
    override val id: String get() = imaAd.adId

    /**
     * Returns the ad system defined in the ad resource.
     */
    override val adSystem: String get() = imaAd.adSystem

    /**
     * The type of ad.
     */
    override val type get() = if (imaAd.isLinear()) "linear" else "nonlinear"


    /**
     * Returns an integer value representing the skipoffsetVAST attribute defined in the ad resource.
     */
    override val skipOffset get() = imaAd.skipTimeOffset.toInt()

    /**
     * Returns an integer value representing the media bitrate defined in the VAST media file.
     */
    override val vastMediaBitrate get() = imaAd.vastMediaBitrate


    /**
     * A list of all ad companions corresponding to the same creative of an ad.
     */
    /**
     * Wrappers are built once on first access and the same list is returned afterwards.
     */
    override val companions: List<CompanionAd> by lazy { loadCompanions() }

    /**
     * The creativeId of the ad.
     */
    override val creativeId: String? get() = imaAd.creativeId

    /**
     * What type of ad source was used to create this ad break.
     */
    override val integration get() = adIntegrationKind

    /**
     * A list of the ids associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override val wrapperAdIds get() = imaAd.adWrapperIds.toList()

    /**
     * A list of the AdSystem associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override val wrapperAdSystems get() = imaAd.adWrapperSystems.toList()

    /**
     * A list of the creative ids associated with the ad wrapper(s).
     * Returns an empty list when the ad is not returned by a ad wrapper.
     */
    override val wrapperCreativeIds get() = imaAd.adWrapperCreativeIds.toList()

    /**
     * A list of arbitrary ad specific data passed through from the ad server response.
     * This data can be used to communicate data such as ad parameters and ad pod metadata
     * based on logic built in the Javascript in the ad.
     */
    override val traffickingParameters: String get() = imaAd.traffickingParameters

    /**
     * Returns the universal ad Ids of the ad.
     */
    /**
     * Built once on first access, like the companions.
     */
    override val universalAdIds: List<UniversalAdId> by lazy { loadUniversalAdIds() }

    override val customIntegration: String? get() = null

    override val customData: Any? get() = null

    /**
     * One wrapper per companion, in the wrapped ad's order.
     */
    private fun loadCompanions(): List<ImaCompanionAd> { return imaAd.companionAds.map{ ImaCompanionAd(it) } }

    private fun loadUniversalAdIds(): List<ImaUniversalAdIdWrapper> { return imaAd.universalAdIds.map{ ImaUniversalAdIdWrapper(it) } }
}
