package com.valsafen.android.internal.player.invalid

import android.content.Context
import android.view.Surface

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.hesp.EmptyHespApi
import com.valsafen.android.internal.latency.InertLatencyManager
import com.valsafen.android.internal.metrics.InertMetrics
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.BaseContentPlayer
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController

import java.util.Date

/**
 * Player that stands in when no usable player exists. It holds the exception and reports it on
 * play and setSource, and it answers queries with inert values.
 */
internal class InvalidContentPlayer(
        context: Context,
        private val exception: ValsaFenException,
        private val viewsHolder: RenderingTargetController
) : BaseContentPlayer() {

    private var surface: Surface? = null
    private val hespApi = EmptyHespApi()
    private val abr = InvalidAbr()
    private val metrics = InertMetrics()
    private val latencyManager = InertLatencyManager()

    override fun getAbr(): Abr {
        return abr
    }

    override fun getMetrics(): Metrics {
        return metrics
    }

    override fun getHespApi(): HespApi {
        return hespApi
    }

    override fun getLatencyManager(): LatencyManager {
        return latencyManager
    }

    override fun play() {
        // Each call raises a new ErrorEvent stamped with the current time, so listeners see the
        // error again on every attempt to play.
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    override fun pause() {

    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        // The source and callback are ignored and nothing is stored, so getSource stays null. The
        // callback is never invoked.
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    override fun getSource(): SourceDescription? {
        return null
    }

    override fun getCurrentTime(): Double {
        return 0.0
    }

    override fun setCurrentTime(time: Double) {

    }

    override fun getPlaybackRate(): Double {
        return 0.0
    }

    override fun setPlaybackRate(playbackRate: Double) {

    }

    override fun getVolume(): Double {
        // Volume is fixed at 1.0 and muted at false, whatever setVolume or setMuted receive.
        return 1.0
    }

    override fun setVolume(volume: Double) {

    }

    override fun isMuted(): Boolean {
        return false
    }

    override fun setMuted(muted: Boolean) {

    }

    override fun isPaused(): Boolean {
        // Always reports paused and ended with zero duration, time and rate, so callers find
        // nothing playing.
        return true
    }

    override fun isSeeking(): Boolean {
        return false
    }

    override fun isEnded(): Boolean {
        return true
    }

    override fun getDuration(): Double {
        return 0.0
    }

    override fun getBuffered(): TimeRanges {
        return TimeRangesImpl.empty()
    }

    override fun getSeekable(): TimeRanges {
        return TimeRangesImpl.empty()
    }

    override fun getPlayed(): TimeRanges {
        return TimeRangesImpl.empty()
    }

    override fun getVideoWidth(): Int {
        return 0
    }

    override fun getVideoHeight(): Int {
        return 0
    }

    override fun getCurrentProgramDateTime(): Date? {
        return null
    }

    override fun setCurrentProgramDateTime(currentProgramDateTime: Date?) {

    }

    override fun getPreload(): PreloadType {
        return PreloadType.NONE
    }

    override fun setPreload(value: PreloadType) {

    }

    override fun isInvalid(): Boolean {
        return true
    }

    override fun getError(): String? {
        // May be null when the exception carries no message.
        return exception.message
    }

    override fun getSurface(): Surface? {
        return surface
    }

    /**
     * The surface is kept, even though nothing renders to it, so getSurface returns what was set.
     * The rendering controller is then invalidated so it picks up the change.
     */
    override fun setSurface(surface: Surface?) {
        this.surface = surface
        viewsHolder.invalidate()
    }

    /**
     * Declares the INVALID type but never accepts a source. createPlayer always throws, so
     * instances have to be constructed directly with their exception.
     */
    object InvalidContentPlayerFactory : ContentPlayerFactory {
        override fun getContentPlayerType(): ContentPlayerType {
            return ContentPlayerType.INVALID
        }

        override fun canPlaySource(source: SourceDescription): Boolean {
            return false
        }

        override fun createPlayer(context: Context, viewsHolder: RenderingTargetController, config: ValsaFenConfig, lifecycleManager: LifecycleManager, network: NetworkManager): ContentPlayer {
            throw UnsupportedOperationException()
        }

    }
}
