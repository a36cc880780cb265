package pribenex.ads

import com.google.ads.interactivemedia.v3.api.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.CompanionAd
import com.valsafen.android.api.ads.UniversalAdId
import com.valsafen.android.api.ads.ima.GoogleImaAd
import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * Properties without a delegate fall back to empty lists, an empty string, -1 or null, so the ad
 * can be reported before the underlying IMA ad exists.
 */
class GoogleImaAdWrapper(private val adBreak: ImaAdBreakWrapper) : GoogleImaAd {
    var delegate: GoogleImaAd? = null
    override fun getImaAd(): Ad {
        // Throws until a delegate is attached; unlike the other getters this one has no fallback
        // value.
        return delegate?.imaAd ?: throw Exception("No imaAd info yet")
    }

    override fun getAdBreak(): AdBreak {
        return adBreak
    }

    override fun getId(): String {
        return adIdOrEmpty()
    }

    override fun getType(): String {
        // Always reported as linear, whatever the delegate holds.
        return "linear"
    }

    override fun getCreativeId(): String? {
        return delegate?.creativeId
    }

    override fun getUniversalAdIds(): List<UniversalAdId> {
        return delegate?.universalAdIds ?: emptyList()
    }

    override fun getAdSystem(): String? {
        return delegate?.adSystem
    }

    private val companions: MutableList<CompanionAd> = mutableListOf()

    /**
     * The live mutable list is returned, so callers' changes are visible to every later reader.
     */
    override fun getCompanions(): MutableList<CompanionAd> {
        return companions
    }

    var adSkipOffset: Int = 0

    override fun getSkipOffset(): Int {
        return adSkipOffset
    }

    override fun getIntegration(): AdIntegrationKind {
        return AdIntegrationKind.GOOGLE_IMA
    }

    override fun getCustomIntegration(): String? {
        return delegate?.customIntegration
    }

    override fun getWrapperAdIds(): List<String> {
        return delegate?.wrapperAdIds ?: emptyList()
    }

    override fun getWrapperAdSystems(): List<String> {
        return delegate?.wrapperAdSystems ?: emptyList()
    }

    override fun getWrapperCreativeIds(): List<String> {
        return delegate?.wrapperCreativeIds ?: emptyList()
    }

    override fun getTraffickingParameters(): String {
        return delegate?.traffickingParameters ?: ""
    }

    override fun getVastMediaBitrate(): Int {
        // -1 marks the bitrate as unknown while no delegate is set.
        return delegate?.vastMediaBitrate ?: -1
    }

    var adId: String? = null
    /**
     * The id is never null, because a missing adId is reported as an empty string.
     */
    fun adIdOrEmpty(): String {
        return adId.orEmpty()
    }

    var loadState: AdLoadState = AdLoadState.NONE
}
