package com.valsafen.android.api.ads

import com.valsafen.android.api.error.ErrorCode

/**
 * Kotlin callers may omit the fatalError code, which defaults to AD_ERROR, and the createAd ad
 * break, which defaults to null and so makes a standalone ad. Java callers must pass both, because
 * no overloads are generated for interface methods.
 */
interface ServerSideAdIntegrationController {

    /**
     * Begins an ad. Should be called at the appropriate time in the content timeline.
     * @param ad The ad to start playing.
     */
    fun beginAd(ad: Ad)

    /**
     * Skips an ad if it is skippable.
     * Should only be called when the ad being skipped is the currently playing ad.
     * @param ad The ad to skip.
     */
    fun skipAd(ad: Ad)

    /**
     * Updates the progress of an ad.
     * @param ad The ad to update progress for.
     * @param progress The progress of the ad as a fraction between 0.0 and 1.0.
     */
    fun updateAdProgress(ad: Ad, progress: Double)

    /**
     * End an ad.
     * @param ad The ad to end.
     */
    fun endAd(ad: Ad)

    /**
     * Issue a non-fatal [error] to the player.
     */
    fun error(error: Throwable)

    /**
     * Issue a fatal [error] with [code] to the player.
     */
    fun fatalError(error: Throwable, code: ErrorCode = ErrorCode.AD_ERROR)

    /**
     * Create an ad, either standalone or added to an [AdBreak].
     * @param props The initial set of properties of the ad.
     * @param adBreak The ad break to add the ad to, or null if standalone.
     */
    fun createAd(props: AdInit, adBreak: AdBreak? = null): Ad

    /**
     * Update an ad.
     * @param ad The ad to update.
     * @param props The properties to override in the ad.
     */
    fun updateAd(ad: Ad, props: AdInit)

    /**
     * Remove an ad.
     * @param ad The ad to remove.
     */
    fun removeAd(ad: Ad)

    /**
     * Removes all scheduled ads.
     */
    fun removeAllAds()

    /**
     * The current ads (standalone or in ad breaks).
     */
    val ads: List<Ad>

    /**
     * Create an ad break.
     * @param props The initial set of properties of the ad break.
     */
    fun createAdBreak(props: AdBreakInit): AdBreak

    /**
     * Update an ad break.
     * @param adBreak The ad break to update.
     * @param props The properties to override in the ad break.
     */
    fun updateAdBreak(adBreak: AdBreak, props: AdBreakInit)

    /**
     * Remove an ad break.
     * @param adBreak The ad break to remove.
     */
    fun removeAdBreak(adBreak: AdBreak)

    /**
     * The scheduled ad breaks.
     */
    val adBreaks: List<AdBreak>

    /**
     * The integration identifier.
     */
    val integration: String
}
