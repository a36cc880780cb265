package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.valsafen.android.api.ads.ima.GoogleImaAdBreak
import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * Represents an IMA ad break.
 */
class ImaAdBreak (
    /**
     * Time offset to the beginning of the ad break.
     */
    private val timeOffsetAsDouble: Double,
    /**
     * What type of ad source was used to create this ad break.
     */
    private val adIntegrationKind: AdIntegrationKind) : GoogleImaAdBreak {

    /**
     * The wrapped IMA ad pod.
     */
    override var imaAdPodInfo: AdPodInfo? = null
        private set

    /**
     * Sets the wrapped IMA ad pod and reserves a place in [ads] for each of its ads.
     */
    fun setAdPodInfo(adPodInfo: AdPodInfo) {
        // Slots are only ever added, so a pod with fewer ads than earlier keeps the longer list.
        imaAdPodInfo = adPodInfo
        // Reserving one slot per ad lets setAd place ads by index in any order.
        while (adSlots.size < adPodInfo.totalAds) {
            adSlots.add(null)
        }
    }

    /**
     * Number of this ad pod in the stream.
     */
    fun getPodIndex() = imaAdPodInfo?.podIndex
    /**
     * Time offset in seconds within the content stream, at which this ad pod was scheduled to play.
     */
    fun getTimeOffsetSeconds() = timeOffsetAsDouble
    // Truncates toward zero; e.g. 12.9 gives 12.
    override val timeOffset: Int get() = timeOffsetAsDouble.toInt()
    /**
     * Duration of a particular individual ad break.
     */
    override val maxDuration: Int get() = podMaxDuration?.toInt() ?: -1
    /**
     * Remaining duration of the ad break.
     */
    override val maxRemainingDuration: Double get() = -1.0 // not supported by IMA
    /**
     * The source of the ad break.
     */
    override val integration get() = adIntegrationKind

    val podMaxDuration: Double?
        get() = imaAdPodInfo?.maxDuration

    /**
     * The wrapped IMA ads, initialized as null values for the declared number of ads in the break.
     */
    private val adSlots = ArrayList<ImaAd?>()

    /**
     * Slots not yet filled are left out, so the list may be shorter than the pod.
     */
    override val ads get() = adSlots.filterNotNull()

    /**
     * The ad in a place of the pod, null while that place is not filled.
     */
    fun getAd(adIndex: Int): ImaAd? = adSlots.getOrNull(adIndex)

    override val customIntegration: String? get() = null

    override val customData: Any? get() = null

    /**
     * Set an ad to a place in the [ads] list.
     * @param adIndex Index in the [ads] list.
     * @param ad Ad to be set in the [ads] list at this index.
     */
    fun setAd(adIndex: Int, ad: ImaAd) {
        // Throws IndexOutOfBoundsException unless setAdPodInfo reserved this index first.
        adSlots[adIndex] = ad
    }

    /**
     * The ID of this ad break: the pod index as a string, or null if no pod index is known.
     */
    override val id: String?
        get() {
            // Null until a pod is set.
            val i = getPodIndex() ?: return null
            return i.toString()
        }

    override val idAsString: String? get() = id
}
