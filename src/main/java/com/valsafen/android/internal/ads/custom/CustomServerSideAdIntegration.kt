/*
 * Keeps the ads and ad breaks registered through a server-side ad integration and turns each
 * controller call into ad events for listeners. Every ad belongs to one break, and createAd reuses
 * the break that has the same time offset. beginAd, endAd, skipAd and removeAd move ads into and
 * out of currentAds. finishAd marks a break played once nothing is playing and no ads follow, and
 * the currentAdBreak setter then dispatches the break end and begin events. An optional handler
 * serves setSource, resetSource, skip and destroy, and its failures become ad error events or
 * fatal player errors.
 */
package com.valsafen.android.internal.ads.custom

import android.util.Log
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.AdBreakInit
import com.valsafen.android.api.ads.AdInit
import com.valsafen.android.api.ads.ServerSideAdIntegrationController
import com.valsafen.android.api.ads.ServerSideAdIntegrationHandler
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.ads.AdBeginEventImpl
import com.valsafen.android.internal.event.ads.AdBreakBeginEventImpl
import com.valsafen.android.internal.event.ads.AdBreakChangeEventImpl
import com.valsafen.android.internal.event.ads.AdBreakEndEventImpl
import com.valsafen.android.internal.event.ads.AdEndEventImpl
import com.valsafen.android.internal.event.ads.AdErrorEventImpl
import com.valsafen.android.internal.event.ads.AdFirstQuartileEventImpl
import com.valsafen.android.internal.event.ads.AdMidpointEventImpl
import com.valsafen.android.internal.event.ads.AdSkipEventImpl
import com.valsafen.android.internal.event.ads.AdThirdQuartileEventImpl
import com.valsafen.android.internal.event.ads.AddAdBreakEventImpl
import com.valsafen.android.internal.event.ads.AddAdEventImpl
import com.valsafen.android.internal.event.ads.RemoveAdBreakEventImpl
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.player.ContentPlayerErrorDispatcher
import com.valsafen.android.internal.util.HandlerNotImplementedException
import java.util.Date
import kotlin.math.max

internal class CustomServerSideAdIntegration(override val integration: String) : ServerSideAdIntegrationController, DefaultEventDispatcher<AdEvent<*>>() {

    /**
     * adBreaks holds every registered break; ads is a flat list of every ad across all breaks, and
     * requireCustomAd checks against it.
     */
    override val adBreaks = mutableListOf<CustomAdBreak>()
    override val ads = mutableListOf<CustomAd>()

    /**
     * Ads that have begun but are not yet ended, skipped or removed; isAdPlaying is true whenever
     * this is non-empty.
     */
    val currentAds = mutableSetOf<CustomAd>()
    var currentAdBreak: CustomAdBreak? = null
        /**
         * Reacts only to a real change: switching from break A to break B dispatches end of A
         * before begin of B, and assigning the same break again dispatches nothing.
         */
        private set(adBreak) {
            if (field != adBreak) {
                field?.let { previousAdBreak ->
                    dispatchEvent(AdBreakEndEventImpl(Date(), previousAdBreak))
                }
                field = adBreak
                adBreak?.let { nextAdBreak ->
                    dispatchEvent(AdBreakBeginEventImpl(Date(), nextAdBreak))
                }
            }
        }
    var errorDispatcher: ContentPlayerErrorDispatcher? = null
    var handler: ServerSideAdIntegrationHandler? = null

    /**
     * Returns early for an ad that is already current. Because currentAdBreak is assigned before
     * AdBegin is dispatched, a new break's begin event reaches listeners before the ad's begin
     * event.
     */
    override fun beginAd(ad: Ad) {
        val customAd = requireCustomAd(ad)
        if (currentAds.contains(customAd)) return
        currentAds.add(customAd)
        customAd.adBreak.beginAd(customAd)
        currentAdBreak = customAd.adBreak
        dispatchEvent(AdBeginEventImpl(Date(), customAd))
    }

    /**
     * Without an explicit break, the ad's timeOffset (0 when absent) selects a break, so two ads
     * at offset 10 share one break. An explicit break must already be in adBreaks.
     */
    override fun createAd(props: AdInit, adBreak: AdBreak?): Ad {
        val createdAdBreak = if (adBreak == null) {
            val init = AdBreakInit(props.timeOffset ?: 0)
            val timeOffset = init.timeOffset ?: throw IllegalArgumentException("Missing timeOffset for ad break")
            adBreaks.firstOrNull { it.timeOffset == timeOffset } ?: createAdBreak(init)
        } else {
            if (!adBreaks.contains(adBreak)) {
                throw IllegalStateException("Ad break does not belong to this integration")
            }
            adBreak as CustomAdBreak
        }
        val ad = when (props.type) {
            "linear" -> CustomLinearAd(integration, createdAdBreak, props)
            "nonlinear" -> CustomNonLinearAd(integration, createdAdBreak, props)
            else -> throw IllegalArgumentException("init.type must be linear or nonlinear")
        }
        createdAdBreak.addAd(ad)
        ads.add(ad)
        dispatchEvent(AddAdEventImpl(Date(), ad))
        return ad
    }

    /**
     * The handler is cleared before its destroy runs, and any failure is only logged. Ads are
     * removed before listeners are detached so that listeners still receive the removal events.
     */
    suspend fun destroy() {
        try {
            val currentHandler = handler
            handler = null
            currentHandler?.destroy()
        } catch (ignored: HandlerNotImplementedException) {
            // A handler that does not implement destroy can be safely ignored.
        } catch (e: Throwable) {
            Log.w(ServerSideAdIntegrationConstants.TAG, "Ignoring exception during destroy", e)
        }

        // Remove the remaining ad breaks.
        removeAllAds()

        // Clear the current ad break after removing all ads.
        currentAdBreak = null

        // Clean up dependencies.
        errorDispatcher = null

        // Clean up listeners.
        removeAllEventListeners()
    }

    /**
     * hasMoreAdsAfter is read before finishAd drops the ad from currentAds. Calls for an ad that
     * is not current are ignored.
     */
    override fun endAd(ad: Ad) {
        val customAd = requireCustomAd(ad)
        if (!currentAds.contains(customAd)) return
        customAd.played = true
        val hasMoreAdsAfter = customAd.adBreak.hasMoreAdsAfter(customAd)
        dispatchEvent(AdEndEventImpl(Date(), customAd))
        finishAd(customAd, hasMoreAdsAfter)
    }

    /**
     * The event names the first current ad, or null when no ad is playing.
     */
    override fun error(error: Throwable) {
        dispatchEvent(AdErrorEventImpl(Date(), currentAds.firstOrNull(), error.message))
    }

    /**
     * When the throwable has no message, a fallback message naming the integration is used. The
     * error is only dispatched if an errorDispatcher has been assigned.
     */
    override fun fatalError(error: Throwable, code: ErrorCode) {
        val playerError = ValsaFenException(
            code,
            error.message ?: "Unknown error in server-side ad integration \"$integration\"",
            error
        )
        // Dispatch as error event to player to indicate a critical failure.
        errorDispatcher?.dispatchErrorEvent(ErrorEventImpl(Date(), playerError))
    }

    /**
     * Lists breaks not yet marked played, in registration order.
     */
    val scheduledAdBreaks: List<CustomAdBreak>
        get() {
            val result = mutableListOf<CustomAdBreak>()
            adBreaks.forEach { adBreak ->
                if (!adBreak.played) {
                    result.add(adBreak)
                }
            }
            return result
        }

    /**
     * Joins each break's scheduled ads, following the order of adBreaks.
     */
    val scheduledAds: List<CustomAd>
        get() {
            val result = mutableListOf<CustomAd>()
            adBreaks.forEach { adBreak ->
                result.addAll(adBreak.scheduledAds)
            }
            return result
        }

    val isAdPlaying: Boolean
        get() = currentAds.isNotEmpty()

    /**
     * hasMoreAdsAfter is captured before the ad leaves its break. finishAd runs even for an ad
     * that was never begun, so removing the last pending ad of the current break can end that
     * break.
     */
    override fun removeAd(ad: Ad) {
        val customAd = requireCustomAd(ad)
        val hasMoreAdsAfter = customAd.adBreak.hasMoreAdsAfter(customAd)
        ads.remove(customAd)
        customAd.adBreak.removeAd(customAd)
        dispatchEvent(AdBreakChangeEventImpl(Date(), customAd.adBreak))
        finishAd(customAd, hasMoreAdsAfter)
    }

    /**
     * The ads are copied first because removeAd changes the break's own list. Each ad is removed
     * before the break itself.
     */
    override fun removeAdBreak(adBreak: AdBreak) {
        if (!adBreaks.contains(adBreak)) {
            throw IllegalStateException("Ad break does not belong to this integration")
        }
        val ads = adBreak.ads
        ads.toList().forEach {
            removeAd(it)
        }
        adBreaks.remove(adBreak as CustomAdBreak)
        dispatchEvent(RemoveAdBreakEventImpl(Date(), adBreak))
    }

    /**
     * Iterates a copy because removeAdBreak removes entries from adBreaks.
     */
    override fun removeAllAds() {
        adBreaks.toList().forEach {
            removeAdBreak(it)
        }
    }

    /**
     * Does nothing when no handler is set. Any handler failure other than not-implemented is
     * reported as a fatal AD_ERROR and the ads are kept.
     */
    suspend fun resetSource() {
        handler?.let {
            try {
                it.resetSource()
            } catch (ignored: HandlerNotImplementedException) {
                // It's allowed for a server-side ad integration handler to not implement 'resetSource'.
                // In that case, remove all remaining ads from splice points to avoid any conflicts.
                removeAllAds()
            } catch (e: Throwable) {
                fatalError(e, ErrorCode.AD_ERROR)
            }
        }
    }

    /**
     * Without a handler the source is returned unchanged. With a handler its result is returned,
     * and a failure returns null after reporting a fatal error.
     */
    suspend fun setSource(source: SourceDescription): SourceDescription? {
        handler?.let {
            try {
                return it.setSource(source)
            } catch (e: Throwable) {
                fatalError(e, ErrorCode.AD_ERROR)
                return null
            }
        }
        return source
    }

    /**
     * Acts only on the first current ad, and only when both a handler and a current ad exist.
     * Other handler failures become ad error events.
     */
    fun skip() {
        handler?.let {
            currentAds.firstOrNull()?.let { currentAd ->
                try {
                    it.skipAd(currentAd)
                } catch (ignored: HandlerNotImplementedException) {
                    // It's allowed for a server-side ad integration handler to not implement skip()
                    // In that case, simply do the equivalent on the controller.
                    skipAd(currentAd)
                } catch (e: Throwable) {
                    error(e)
                }
            }
        }
    }

    /**
     * Follows the same steps as endAd but dispatches a skip event instead of an end event.
     */
    override fun skipAd(ad: Ad) {
        val customAd = requireCustomAd(ad)
        if (!currentAds.contains(customAd)) return
        customAd.played = true
        val hasMoreAdsAfter = customAd.adBreak.hasMoreAdsAfter(customAd)
        dispatchEvent(AdSkipEventImpl(Date(), customAd))
        finishAd(customAd, hasMoreAdsAfter)
    }

    override fun updateAd(ad: Ad, props: AdInit) {
        val customAd = requireCustomAd(ad)
        customAd.update(props)
    }

    override fun updateAdBreak(adBreak: AdBreak, props: AdBreakInit) {
        if (!adBreaks.contains(adBreak)) {
            throw IllegalStateException("Ad break does not belong to this integration")
        }
        val customAdBreak = adBreak as CustomAdBreak
        customAdBreak.update(props)
    }

    /**
     * Progress never goes down. Going from 0.2 to 0.8 fires the first quartile, midpoint and third
     * quartile events in one call, and a later call with 0.5 keeps 0.8 and fires nothing.
     */
    override fun updateAdProgress(ad: Ad, progress: Double) {
        val customAd = requireCustomAd(ad)
        if (!currentAds.contains(customAd)) {
            throw IllegalStateException("Cannot update ad progress on a non-started ad")
        }
        val currentProgress = customAd.progress
        val newProgress = max(currentProgress, progress)
        customAd.progress = newProgress

        // Fire quartile events as appropriate.
        if (currentProgress < 0.25 && newProgress >= 0.25) {
            dispatchEvent(AdFirstQuartileEventImpl(Date(), customAd))
        }
        if (currentProgress < 0.50 && newProgress >= 0.50) {
            dispatchEvent(AdMidpointEventImpl(Date(), customAd))
        }
        if (currentProgress < 0.75 && newProgress >= 0.75) {
            dispatchEvent(AdThirdQuartileEventImpl(Date(), customAd))
        }
    }

    /**
     * Unlike createAd, this does not look for an existing break with the same timeOffset, so
     * calling it directly can add a second break at that offset.
     */
    override fun createAdBreak(props: AdBreakInit): CustomAdBreak {
        val timeOffset = props.timeOffset ?: throw IllegalArgumentException("Missing timeOffset for ad break")
        val result = CustomAdBreak(integration, timeOffset, props)
        adBreaks.add(result)
        dispatchEvent(AddAdBreakEventImpl(Date(), result))
        return result
    }

    /**
     * Checks membership in ads, not only the type, so a null ad or a foreign ad fails here.
     */
    private fun requireCustomAd(ad: Ad?): CustomAd {
        if (!ads.contains(ad)) {
            throw IllegalStateException("Ad does not belong to this integration")
        }
        return ad as CustomAd
    }

    /**
     * With a break of two ads, ending the first leaves the break current because hasMoreAdsAfter
     * is true. Ending the second marks the break played and clears currentAdBreak, which
     * dispatches the break end event.
     */
    private fun finishAd(ad: CustomAd, hasMoreAdsAfter: Boolean) {
        currentAds.remove(ad)
        val adBreak = ad.adBreak
        // Finish this ad break if it is currently being played and if there are no more ads currently playing
        // and if there are no more ads to play after this one.
        if (currentAds.isEmpty() && currentAdBreak === adBreak && !hasMoreAdsAfter) {
            adBreak.setPlayed()
            currentAdBreak = null
        }
    }
}
