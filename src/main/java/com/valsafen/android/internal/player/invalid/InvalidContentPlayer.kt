/*
 * Takes the place of a real content player when a player could not be set up, and carries the
 * ValsaFenException that describes why. play and setSource never load media; each dispatches an
 * ErrorEventImpl with the current time and that exception, so listeners learn of the failure when
 * playback is attempted. Most properties report a fixed idle state (paused, ended, zero duration,
 * empty time ranges), and their setters discard values. surface is the exception: it is stored and
 * triggers a RenderingTargetController invalidation. The nested factory reports the INVALID type,
 * accepts no source and throws on creation.
 */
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

internal class InvalidContentPlayer(
        context: Context,
        private val exception: ValsaFenException,
        private val viewsHolder: RenderingTargetController
) : BaseContentPlayer() {

    /**
     * Created once per instance; abr is the InvalidAbr, whose setters discard their input.
     */
    override val hespApi: HespApi = EmptyHespApi()
    override val abr: Abr = InvalidAbr()
    override val metrics: Metrics = InertMetrics()
    override val latencyManager: LatencyManager = InertLatencyManager()

    /**
     * Every call builds and fires a new error event, so calling play twice yields two events.
     */
    override fun play() {
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    override fun pause() {

    }

    /**
     * The callback is never invoked here; the failure is reported only through the dispatched
     * event.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    override val source: SourceDescription?
        get() {
        return null
    }

    override var currentTime: Double
        get() {
        return 0.0
    }
        set(time) {

    }

    override var playbackRate: Double
        get() {
        return 0.0
    }
        set(playbackRate) {

    }

    /**
     * Volume always reads 1.0 and isMuted false, whatever was assigned, because both setters are
     * empty.
     */
    override var volume: Double
        get() {
        return 1.0
    }
        set(volume) {

    }

    override var isMuted: Boolean
        get() {
        return false
    }
        set(muted) {

    }

    /**
     * isPaused and isEnded both return true, so the player always reads as stopped at the end
     * rather than playing.
     */
    override val isPaused: Boolean
        get() {
        return true
    }

    override val isSeeking: Boolean
        get() {
        return false
    }

    override val isEnded: Boolean
        get() {
        return true
    }

    override val duration: Double
        get() {
        return 0.0
    }

    override val buffered: TimeRanges
        get() {
        return TimeRangesImpl.empty()
    }

    override val seekable: TimeRanges
        get() {
        return TimeRangesImpl.empty()
    }

    override val played: TimeRanges
        get() {
        return TimeRangesImpl.empty()
    }

    override val videoWidth: Int
        get() {
        return 0
    }

    override val videoHeight: Int
        get() {
        return 0
    }

    override var currentProgramDateTime: Date?
        get() {
        return null
    }
        set(currentProgramDateTime) {

    }

    override var preload: PreloadType
        get() {
        return PreloadType.NONE
    }
        set(value) {

    }

    /**
     * Callers can check this flag and then read error, which returns exception.message and can be
     * null when the exception carries no message.
     */
    override val isInvalid: Boolean
        get() {
        return true
    }

    override val error: String?
        get() {
        return exception.message
    }

    /**
     * Unlike the other setters, this one keeps the value so the getter returns what was set, and
     * it asks the views holder to invalidate on every assignment, including null.
     */
    override var surface: Surface? = null
        set(surface) {
        field = surface
        viewsHolder.invalidate()
    }

    object InvalidContentPlayerFactory : ContentPlayerFactory {
        override val contentPlayerType: ContentPlayerType
            get() {
            return ContentPlayerType.INVALID
        }

        override fun canPlaySource(source: SourceDescription): Boolean {
            return false
        }

        /**
         * Throws for any arguments, so an InvalidContentPlayer has to be built through its
         * constructor with the exception it should report.
         */
        override fun createPlayer(context: Context, viewsHolder: RenderingTargetController, config: ValsaFenConfig, lifecycleManager: LifecycleManager, network: NetworkManager): ContentPlayer {
            throw UnsupportedOperationException()
        }

    }
}
