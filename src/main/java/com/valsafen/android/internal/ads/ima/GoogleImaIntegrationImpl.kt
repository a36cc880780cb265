/*
 * Presents Google IMA ads and the content as a single player: ad state from ImaAdsController wins
 * over the backing content player for time, duration, ready state, volume, mute and pause. Ads
 * arrive as GoogleImaAdDescription entries, from setSource or schedule, which an AdScheduler turns
 * into cue points, or directly through requestAds. When a cue point fires, onCuePointReached
 * builds an AdsRequest and hands it to the controller. setup must run before schedule, requestAds
 * or a cue point fires, or a RuntimeException is thrown, and destroy clears that flag again.
 * Fullscreen changes and activity pause or resume pause or resume the current ad break.
 */
package com.valsafen.android.internal.ads.ima

import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.valsafen.android.ads.ima.R
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.ima.GoogleImaConfiguration
import com.valsafen.android.api.ads.ima.GoogleImaIntegration
import com.valsafen.android.api.fullscreen.FullScreenChangeListener
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.addescription.GoogleImaAdDescription
import com.valsafen.android.internal.ads.AdsIntegration
import com.valsafen.android.internal.ads.AdsManager
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DummyContentPlayer
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.player.SwappableContentPlayer
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import java.util.Date

/**
 * Starts by wrapping a DummyContentPlayer; the real content player is swapped in through the
 * backingPlayer setter.
 */
internal class GoogleImaIntegrationImpl(valsafenView: ValsaFenView, googleImaConfiguration: GoogleImaConfiguration) : SwappableContentPlayer(DummyContentPlayer()), GoogleImaIntegration, AdsIntegration, AdScheduler.CuePointCallback, FullScreenChangeListener, LifeCycleListener, RoutableIntegration {

    /**
     * Created on the first schedule call and dropped on reset, so null means nothing has been
     * scheduled since the last reset.
     */
    private var adScheduler: AdScheduler? = null
    private val adsManager: ImaAdsController
    /**
     * Rendering settings supplied by the caller; resolveRenderingSettings falls back to these when
     * a request brings none.
     */
    private var renderingSettings: AdsRenderingSettings? = null
    private var setupDone = false

    /**
     * Returns this, so callers go through the ad-aware overrides below rather than the raw backing
     * player.
     */
    override val contentPlayer: ContentPlayer
        get() = this

    //region implementation of CuePointCallback
    override fun onCuePointReached(adSource: String, timeOffset: Double) {
        // Passing null makes cue-point requests use the stored settings, or fresh ones that start
        // at the current content time.
        val renderingSettings = resolveRenderingSettings(null)
        val adsRequest = ImaSdkFactory.getInstance().createAdsRequest()
        adsRequest.setAdTagUrl(adSource)
        adsRequest.setAdWillPlayMuted(this.currentBackingPlayer.isMuted)
        if (setupDone) {
            // The cue point's offset is forwarded here, while requestAds from the caller passes
            // null instead.
            adsManager.requestAds(adsRequest, renderingSettings, timeOffset)
        } else {
            throw RuntimeException("Trying to use GoogleImaIntegration before it's setup, did you forgot to call addIntegration(GoogleImaIntegration) ?")
        }
    }

    //endregion
    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        // Cleared before tearing down, so later schedule or requestAds calls throw instead of
        // reaching a destroyed controller.
        setupDone = false
        adsManager.destroy()
        super.destroy(detachOnly, callback)
    }

    override fun focus() {
        adsManager.focusAds()
    }

    override fun getAdsRenderingSettings(): AdsRenderingSettings? {
        return renderingSettings
    }

    override fun getCurrentAdBreak(): AdBreak? {
        return adsManager.currentAdBreak
    }

    override fun getCurrentAds(): List<Ad> {
        return (adsManager.currentAdBreak?.ads) ?: emptyList()
    }

    override var currentTime: Double
        get() {
            val adProgress = adsManager.adProgress
            // While the controller reports ad progress, ad time is returned; the setter only ever
            // seeks the content player.
            return adProgress?.currentTime ?: super.currentTime
        }
        set(currentTime) {
            super.currentTime = currentTime
        }

    override val duration: Double
        get() {
            val adProgress = adsManager.adProgress
            return adProgress?.duration ?: super.duration
        }

    override val readyState: ReadyState
        get() {
            val readyState = adsManager.readyStateOrNull
            return readyState ?: super.readyState
        }

    override fun getScheduledAds(): List<Ad> {
        // Always empty; ads waiting on cue points live in the AdScheduler and are not listed here.
        return emptyList()
    }

    override fun getType(): IntegrationType = IntegrationType.GOOGLE_IMA

    override var volume: Double
        get() {
            val adsVolume = adsManager.adsVolume
            return adsVolume ?: super.volume
        }
        set(volume) {
            super.volume = volume
            // Applied to both so ads and content keep the same volume; the getter prefers the ad
            // volume when one exists.
            adsManager.setAdsVolume(volume)
        }

    override val isAdPlaying: Boolean
        get() {
            return adsManager.isAdBreakActive
        }

    override var isMuted: Boolean
        get() {
            val adsMuted = adsManager.adsMuted
            return adsMuted ?: super.isMuted
        }
        set(muted) {
            super.isMuted = muted
            adsManager.setAdsMuted(muted)
        }

    override val isPaused: Boolean
        get() {
            // While playback is held for ads or a break is active, the paused state comes from ad
            // playback, not content.
            return if (adsManager.isPlaybackPaused || adsManager.isAdBreakActive) {
                adsManager.isAdPlaybackPaused
            } else super.isPaused
        }

    override fun onEnterFullScreen() {
        adsManager.resumeAdBreak()
    }

    override fun onExitFullScreen() {
        adsManager.resumeAdBreak()
    }

    override fun onTPVActivityPause() {
        adsManager.pauseAdBreak()
    }

    override fun onTPVActivityResume() {
        adsManager.resumeAdBreak()
    }

    override fun pause() {
        // The ad is paused first; content is only paused when no ad holds playback.
        adsManager.pauseAdsIfActive()
        if (!adsManager.isPlaybackPaused && !adsManager.isAdBreakActive) {
            super.pause()
        }
    }

    override fun play() {
        val adScheduler = adScheduler
        // If starting from the current time fires a cue point, a play event is still sent but
        // content is not started, and setting isPlaybackPaused keeps later play and pause calls
        // from reaching the content player while it stays set.
        if (adScheduler != null && adScheduler.fireCuePoints(adScheduler.player.currentTime)) {
            dispatchEvent(PlayEventImpl(Date(), 0.0))
            adsManager.isPlaybackPaused = true
            return
        }
        adsManager.resumeAfterPause()
        if (!adsManager.isPlaybackPaused && !adsManager.isAdBreakActive) {
            super.play()
        }
    }

    override fun requestAds(adsRequest: AdsRequest, adsRenderingSettings: AdsRenderingSettings?) {
        if (!setupDone) {
            throw RuntimeException("Trying to use GoogleImaIntegration before it's setup, did you forgot to call addIntegration(GoogleImaIntegration) ?")
        }
        // An explicit argument wins, then the stored settings, then fresh settings from
        // resolveRenderingSettings.
        val adsRenderingSettings = resolveRenderingSettings(adsRenderingSettings)
        adsManager.requestAds(adsRequest, adsRenderingSettings, null)
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // Ad state is cleared and the scheduler discarded before the content player resets, so no
        // cue point outlives the old source.
        adsManager.reset()
        adScheduler?.reset()
        adScheduler = null
        super.reset(callback)
    }

    override fun schedule(googleImaAdDescription: GoogleImaAdDescription) {
        if (!setupDone) {
            throw RuntimeException("Trying to use GoogleImaIntegration before it's setup, did you forgot to call addIntegration(GoogleImaIntegration) ?")
        }
        if (this.adScheduler == null) {
            // Bound to the player current at this moment; the backingPlayer setter keeps it in
            // step with later swaps.
            this.adScheduler = AdScheduler(currentBackingPlayer, this)
        }
        val parsed = this.adScheduler!!.parseTimeOffset(googleImaAdDescription.timeOffset)
        // Example: an offset that parses to 0.0 with current time 0.0 resumes rendering, while the
        // same offset at current time 5.0 does not.
        if (parsed == 0.0 && parsed >= this.adScheduler!!.currentTime) {
            // an ad at offset 0 that is already due starts rendering right away
            adsManager.resumeAdsRendering()
        }
        this.adScheduler!!.scheduleAd(parsed, googleImaAdDescription.sources, googleImaAdDescription.timeOffset)
    }

    override fun schedule(adDescription: AdDescription) {
        // Descriptions of any other ad type are ignored without an error.
        if (adDescription is GoogleImaAdDescription) {
            schedule(adDescription)
        }
    }

    override fun setAdsRenderingSettings(adsRenderingSettings: AdsRenderingSettings?) {
        renderingSettings = adsRenderingSettings
    }

    override var backingPlayer: ContentPlayer
        get() = currentBackingPlayer
        set(value) {
            // Controller and scheduler are repointed before the swap, so neither keeps reading the
            // old player.
            adsManager.contentPlayer = value
            if (adScheduler != null) {
                adScheduler!!.player = value
            }
            swapPlayer(value)
        }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        // A null source or one without ads goes straight to the content player; non-IMA ads in the
        // list are skipped.
        if (source != null && !source.ads.isEmpty()) {
            // Schedule ads.
            for (ad in source.ads) {
                if (ad is GoogleImaAdDescription) {
                    schedule(ad)
                }
            }

            // Set the source description on the player after scheduling the ads.
            super.setSource(source, config, callback)
        } else {
            super.setSource(source, config, callback)
        }
    }

    override fun setup() {
        // Calling setup again has no further effect.
        if (!setupDone) {
            setupDone = true
        }
    }

    override fun skip() {
        // Skipping is passed to the controller as the signal that content has started.
        adsManager.onContentStarted()
    }

    /**
     * Example: with no argument and no stored settings, a cue point at 30.0 s gets fresh settings
     * with play-ads-after-time 30.0.
     */
    private fun resolveRenderingSettings(adsRenderingSettings: AdsRenderingSettings?): AdsRenderingSettings? {
        var adsRenderingSettings = adsRenderingSettings
        if (adsRenderingSettings == null) {
            if (renderingSettings == null) {
                adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
                // IMA skips ad breaks scheduled before this time, so a late request does not
                // replay earlier breaks.
                adsRenderingSettings.setPlayAdsAfterTime(currentBackingPlayer.currentTime)
            } else {
                adsRenderingSettings = renderingSettings
            }
        }
        return adsRenderingSettings
    }

    /**
     * The player currently held by SwappableContentPlayer, which the swap replaces.
     */
    private val currentBackingPlayer: ContentPlayer
        get() = player

    init {
        // The casts assume the view's player and its managers are these internal implementations;
        // any other type throws ClassCastException.
        val player = valsafenView.player as PlayerImpl
        val context = valsafenView.context
        // At construction this is still the DummyContentPlayer passed to the superclass.
        val contentPlayer = backingPlayer
        val ads = player.ads as AdsManager
        val network = player.network as NetworkManager
        val registry: ContentPlayerFactoryRegistry = player.contentPlayerRegistry
        // Both containers must exist in the view's layout; a missing one throws at the !!
        // operator.
        val contentPlayerContainer = valsafenView.findViewById<FrameLayout>(R.id.theo_content_player_container)!!
        val theoAdsContainer = valsafenView.findViewById<FrameLayout>(R.id.theo_ads_container)!!
        val imaSdkSettings = googleImaConfiguration.imaSdkSettings
        adsManager = ImaAdsController(context, contentPlayer, ads, network, registry, contentPlayerContainer, theoAdsContainer, imaSdkSettings)
        // Registers this object so onEnterFullScreen and onExitFullScreen resume the ad break.
        valsafenView.fullScreenManager.addFullScreenChangeListener(this)
    }
}
