/*
 * Presents a GoogleImaAd whose details arrive later. Most ad properties read through a mutable
 * delegate and fall back to null, empty lists, an empty string or -1 until it is set, while imaAd
 * alone throws. The ad break is fixed at construction, id comes from a separately set adId, and
 * companions, skipOffset and loadState are plain fields assigned from outside.
 */
package pribenex.ads

import com.google.ads.interactivemedia.v3.api.Ad
import com.valsafen.android.api.ads.CompanionAd
import com.valsafen.android.api.ads.UniversalAdId
import com.valsafen.android.api.ads.ima.GoogleImaAd
import com.valsafen.android.api.event.ads.AdIntegrationKind

class GoogleImaAdWrapper(override val adBreak: ImaAdBreakWrapper) : GoogleImaAd {
    /**
     * Null until assigned; each delegate-backed getter reads it again on every access, so
     * assigning it later changes their results.
     */
    var delegate: GoogleImaAd? = null
    /**
     * Callers must read this only after delegate is set, or the exception is raised.
     */
    override val imaAd: Ad
        get() = delegate?.imaAd ?: throw Exception("No imaAd info yet")

    override val id: String
        get() = adIdOrEmpty()

    override val type: String
        get() = "linear"

    override val creativeId: String?
        get() = delegate?.creativeId

    override val universalAdIds: List<UniversalAdId?>
        get() = delegate?.universalAdIds ?: emptyList()

    override val adSystem: String?
        get() = delegate?.adSystem

    /**
     * Set as a whole by the DAI wrapper when the ad is ready.
     */
    override var companions: List<CompanionAd> = mutableListOf()

    override var skipOffset: Int = 0

    override val integration: AdIntegrationKind
        get() = AdIntegrationKind.GOOGLE_IMA

    override val customIntegration: String?
        get() = delegate?.customIntegration

    override val customData: Any?
        get() = delegate?.customData

    override val wrapperAdIds: List<String>
        get() = delegate?.wrapperAdIds ?: emptyList()

    override val wrapperAdSystems: List<String>
        get() = delegate?.wrapperAdSystems ?: emptyList()

    override val wrapperCreativeIds: List<String>
        get() = delegate?.wrapperCreativeIds ?: emptyList()

    override val traffickingParameters: String
        get() = delegate?.traffickingParameters ?: ""

    /**
     * -1 marks an unknown bitrate while no delegate is present.
     */
    override val vastMediaBitrate: Int
        get() = delegate?.vastMediaBitrate ?: -1

    var adId: String? = null
    fun adIdOrEmpty(): String {
        return adId.orEmpty()
    }

    var loadState: AdLoadState = AdLoadState.NONE
}
