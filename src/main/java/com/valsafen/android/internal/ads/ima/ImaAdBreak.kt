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
    private var imaAdPodInfo: AdPodInfo? = null

    /**
     * Sets the wrapped IMA ad pod and reserves a place in [ads] for each of its ads.
     */
    fun setAdPodInfo(adPodInfo: AdPodInfo) {
        // Slots are only ever added, so a pod with fewer ads than earlier keeps the longer list.
        imaAdPodInfo = adPodInfo
        // Reserving one slot per ad lets setAd place ads by index in any order.
        while (ads.size < adPodInfo.totalAds) {
            ads.add(null)
        }
    }

    override fun getImaAdPodInfo() = imaAdPodInfo
    /**
     * Number of this ad pod in the stream.
     */
    fun getPodIndex() = imaAdPodInfo?.podIndex
    /**
     * Time offset in seconds within the content stream, at which this ad pod was scheduled to play.
     */
    fun getTimeOffsetSeconds() = timeOffsetAsDouble
    override fun getTimeOffset(): Int {
        // Truncates toward zero; e.g. 12.9 gives 12.
        return timeOffsetAsDouble.toInt()
    }
    /**
     * Duration of a particular individual ad break.
     */
    override fun getMaxDuration(): Int = podMaxDuration?.toInt() ?: -1
    /**
     * Remaining duration of the ad break.
     */
    override fun getMaxRemainingDuration(): Double = -1.0 // not supported by IMA
    /**
     * The source of the ad break.
     */
    override fun getIntegration() = adIntegrationKind

    val podMaxDuration: Double?
        get() = imaAdPodInfo?.maxDuration

    /**
     * The wrapped IMA ads, initialized as null values for the declared number of ads in the break.
     */
    private val ads = ArrayList<ImaAd?>()

    /**
     * Slots not yet filled are left out, so the list may be shorter than the pod.
     */
    override fun getAds() = ads.filterNotNull()

    override fun getCustomIntegration(): String? {
        return null
    }

    override fun getCustomData(): Any? {
        return null
    }

    /**
     * Set an ad to a place in the [ads] list.
     * @param adIndex Index in the [ads] list.
     * @param ad Ad to be set in the [ads] list at this index.
     */
    fun setAd(adIndex: Int, ad: ImaAd) {
        // Throws IndexOutOfBoundsException unless setAdPodInfo reserved this index first.
        ads[adIndex] = ad
    }

    /**
     * The ID of this ad break: the pod index as a string, or null if no pod index is known.
     */
    override fun getId(): String? {
        // Null until a pod is set.
        val i = getPodIndex() ?: return null
        return i.toString() 
    }
}
