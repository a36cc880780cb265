/*
 * Plays IMA's ad media on a separate DelegatingPlayer and reports its lifecycle to every
 * registered IMA callback. IMA drives it through loadAd, playAd, pauseAd, stopAd and release. The
 * first loadAd creates the player, which is reused until release destroys it. The started and
 * playing flags and the current AdMediaInfo are shared by those calls and by the player's event
 * listeners, which drop events once no ad media is loaded. Volume and mute are copied from the
 * content player once, kept here, and applied to each new ad player.
 */
package com.valsafen.android.internal.ads.ima

import android.content.Context
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.util.TimeConverter
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The [VideoAdPlayer] that IMA plays its ad media with: a player of its own, made as the content's
 * is (a DelegatingPlayer choosing from the content player registry), rendering into the ad layout.
 * It tells IMA's callbacks of play, pause, progress, buffering, the end and errors of the ad media.
 */
internal class ImaAdsLoader(
    private val context: Context,
    contentPlayer: ContentPlayer,
    private val network: NetworkManager,
    private val contentPlayerRegistry: ContentPlayerFactoryRegistry,
) : VideoAdPlayer {
    /**
     * Copy-on-write, so a callback can add or remove callbacks while an event is being delivered;
     * addIfAbsent keeps each callback only once.
     */
    private val callbacks = CopyOnWriteArrayList<VideoAdPlayer.VideoAdPlayerCallback>()
    private val lifecycleManager = LifecycleManager()
    private var adLayout: FrameLayout? = null
    private var adPlayer: DelegatingPlayer? = null
    private var adMediaInfo: AdMediaInfo? = null
    /**
     * started picks onPlay for the first playAd after loadAd and onResume for later ones; playing
     * records whether IMA wants the ad running.
     */
    private var started = false
    private var playing = false
    /**
     * Taken from the content player at construction only, so later changes to the content volume
     * do not reach the ads.
     */
    private var volumeLevel = contentPlayer.volume
    private var muted = contentPlayer.isMuted

    val duration: Double?
        get() = adPlayer?.duration

    val readyState: ReadyState?
        get() = adPlayer?.readyState

    val isMuted: Boolean?
        get() = adPlayer?.isMuted

    /** The ad volume from 0 to 1, whether muted or not. */
    val adVolume: Double
        get() = volumeLevel

    /**
     * Read only when the ad player is created, so a layout set after the first loadAd takes effect
     * only after release.
     */
    fun setAdLayout(adLayout: FrameLayout?) {
        this.adLayout = adLayout
    }

    fun setVolume(volume: Double) {
        // Stored even with no player yet, so that createAdPlayer applies it. IMA's value is
        // truncated: 0.257 reports as 25.
        volumeLevel = volume
        adPlayer?.volume = volume
        notifyVolume()
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        adPlayer?.isMuted = muted
        notifyVolume()
    }

    /** Pauses the ad media, as when the app goes to the background. */
    fun pause() {
        adPlayer?.pause()
    }

    /** Plays the ad media on, if IMA had it playing. */
    fun resume() {
        // playing is false after pauseAd, stopAd, release, or an ended or failed ad, so only an ad
        // that IMA still wants running restarts.
        if (playing) adPlayer?.play()
    }

    fun onContentEnded() {
        callbacks.forEach { it.onContentComplete() }
    }

    fun destroy() {
        release()
        callbacks.clear()
    }

    /** The ad media player's settings: the defaults. */
    private val adPlayerConfig = ValsaFenConfig.Builder().build()

    override fun loadAd(adMediaInfo: AdMediaInfo, adPodInfo: AdPodInfo) {
        // Clearing the flags makes the next playAd report onPlay for this new media.
        this.adMediaInfo = adMediaInfo
        started = false
        playing = false
        val player = adPlayer ?: createAdPlayer()
        // The ad URL is the only source, with the default config; because preload is AUTO, the
        // media starts loading at once.
        player.setSource(SourceDescription(listOf(TypedSource(adMediaInfo.url))), adPlayerConfig, null)
    }

    override fun playAd(adMediaInfo: AdMediaInfo) {
        // Before any loadAd there is no player, so the call is ignored and no callback fires.
        val player = adPlayer ?: return
        playing = true
        player.play()
        if (started) {
            callbacks.forEach { it.onResume(adMediaInfo) }
        } else {
            started = true
            callbacks.forEach { it.onPlay(adMediaInfo) }
        }
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo) {
        val player = adPlayer ?: return
        playing = false
        player.pause()
        callbacks.forEach { it.onPause(adMediaInfo) }
    }

    override fun stopAd(adMediaInfo: AdMediaInfo) {
        playing = false
        started = false
        this.adMediaInfo = null
        adPlayer?.pause()
        // The player is reset rather than destroyed, so the next loadAd reuses it; only release
        // destroys it.
        adPlayer?.reset(null)
    }

    override fun release() {
        playing = false
        adMediaInfo = null
        adPlayer?.destroy(null)
        adPlayer = null
    }

    override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks.addIfAbsent(callback)
    }

    override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks.remove(callback)
    }

    override fun getAdProgress(): VideoProgressUpdate {
        val player = adPlayer ?: return VideoProgressUpdate.VIDEO_TIME_NOT_READY
        val duration = player.duration
        // With no loaded media, or a NaN, infinite, zero or negative duration, IMA gets
        // VIDEO_TIME_NOT_READY.
        if (adMediaInfo == null || !duration.isFinite() || duration <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY
        }
        // Both values go through TimeConverter.secondsToMs for IMA; for example, 3.5 of 15 becomes
        // 3500 of 15000.
        return VideoProgressUpdate(TimeConverter.secondsToMs(player.currentTime), TimeConverter.secondsToMs(duration))
    }

    /** IMA's volume: 0 to 100, 0 when muted. */
    override fun getVolume(): Int = if (muted) 0 else (volumeLevel * 100).toInt()

    private fun notifyVolume() {
        val info = adMediaInfo ?: return
        callbacks.forEach { it.onVolumeChanged(info, volume) }
    }

    private fun createAdPlayer(): DelegatingPlayer {
        // If no layout was set beforehand, the ad renders into a new FrameLayout created here.
        val viewsHolder = RenderingTargetController(context, network, adLayout ?: FrameLayout(context))
        val player = DelegatingPlayer(context, viewsHolder, adPlayerConfig, lifecycleManager, network, contentPlayerRegistry)
        // The controller is built before the player it renders, so the player is attached to it
        // afterwards.
        viewsHolder.setContentPlayer(player)
        // The ad media loads as soon as IMA hands it over, so that IMA hears of it before playAd.
        player.preload = PreloadType.AUTO
        player.volume = volumeLevel
        player.isMuted = muted
        // Each callback names the ad media that was loaded when the event came.
        fun tell(call: (VideoAdPlayer.VideoAdPlayerCallback, AdMediaInfo) -> Unit) {
            // adMediaInfo is read when the event fires, so events that arrive after stopAd or
            // release are dropped.
            val info = adMediaInfo ?: return
            callbacks.forEach { call(it, info) }
        }
        player.addEventListener(PlayerEventTypes.LOADEDDATA, EventListener { tell { c, i -> c.onLoaded(i) } })
        player.addEventListener(PlayerEventTypes.TIMEUPDATE, EventListener { tell { c, i -> c.onAdProgress(i, adProgress) } })
        // Buffering is reported only while IMA wants the ad playing.
        player.addEventListener(PlayerEventTypes.WAITING, EventListener { if (playing) tell { c, i -> c.onBuffering(i) } })
        player.addEventListener(PlayerEventTypes.ENDED, EventListener {
            playing = false
            tell { c, i -> c.onEnded(i) }
        })
        player.addEventListener(PlayerEventTypes.ERROR, EventListener {
            playing = false
            tell { c, i -> c.onError(i) }
        })
        adPlayer = player
        return player
    }

}
