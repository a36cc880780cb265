/*
 * Tracks one custom ad break: its settings from AdBreakInit plus two ad lists. adList keeps every
 * added ad in insertion order, while scheduledAdList drops an ad once beginAd is called for it,
 * leaving the ads not yet begun. Adding an ad resets played, so a break marked played becomes
 * unplayed again when it gains an ad.
 */
package com.valsafen.android.internal.ads.custom

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.AdBreakInit
import com.valsafen.android.api.event.ads.AdIntegrationKind

internal class CustomAdBreak(override val customIntegration: String,
                             override val timeOffset: Int,
                             props: AdBreakInit) : AdBreak {
    override val integration = AdIntegrationKind.CUSTOM
    private val adList: MutableList<CustomAdBase> = mutableListOf()
    private val scheduledAdList: MutableList<CustomAdBase> = mutableListOf()
    private var idValue: String? = null
    private var maxDurationValue: Int = -1
    private var customDataValue: Any? = null
    override val ads: List<Ad> get() = adList
    override val id get() = idValue
    override val maxDuration get() = maxDurationValue
    override val customData get() = customDataValue
    override val maxRemainingDuration get() = -1.0

    var played: Boolean = false
        private set

    val scheduledAds get() = scheduledAdList

    init {
        update(props)
    }

    fun update(props: AdBreakInit) {
        props.id?.let { idValue = it }
        props.maxDuration?.let { maxDurationValue = it }
        props.customData?.let { customDataValue = it }
    }

    fun addAd(ad: CustomAdBase) {
        adList.add(ad)
        scheduledAdList.add(ad)
        played = false
    }

    fun beginAd(ad: CustomAdBase) {
        scheduledAdList.remove(ad)
    }

    fun setPlayed() {
        played = true
    }

    fun hasMoreAdsAfter(ad: CustomAdBase): Boolean {
        val i = adList.indexOf(ad)
        // True only when the ad is in the list and not last; with three ads, indices 0 and 1 give
        // true, while index 2 and an absent ad (index -1) give false.
        return i in 0..<adList.lastIndex
    }

    fun removeAd(ad: CustomAdBase) {
        adList.remove(ad)
        scheduledAdList.remove(ad)
    }
}
