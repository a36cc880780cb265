/*
 * Caps how far ahead the player buffers by wrapping a DefaultLoadControl and passing every
 * LoadControl call straight to it, except shouldContinueLoading. That call also refuses loading
 * once the buffered duration reaches the Abr's target buffer. The target is read again on each
 * call, so a later change takes effect at the next loading decision.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.LoadControl.Parameters
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import com.valsafen.android.api.abr.Abr
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A wrapper for the [DefaultLoadControl] class.
 * Loading additionally stops once the buffered duration reaches [Abr.targetBuffer].
 */
internal class AbrLoadControl(private val abr: Abr) : LoadControl {

    /**
     * The arguments are minBufferMs, maxBufferMs, bufferForPlaybackMs and
     * bufferForPlaybackAfterRebufferMs. The wrapped control wants at least 50 s buffered, sets no
     * duration cap of its own, and needs 300 ms before starting or after a rebuffer.
     */
    private val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(
        /* minBufferMs: */50_000,
        /* maxBufferMs: */Int.MAX_VALUE, // no limit
        300,
        300
    ).build()

    override fun getAllocator(playerId: PlayerId): Allocator = loadControl.getAllocator(playerId)

    override fun getBackBufferDurationUs(playerId: PlayerId): Long = loadControl.getBackBufferDurationUs(playerId)

    override fun onPrepared(playerId: PlayerId) = loadControl.onPrepared(playerId)

    override fun onReleased(playerId: PlayerId) = loadControl.onReleased(playerId)

    override fun onStopped(playerId: PlayerId) = loadControl.onStopped(playerId)

    override fun onTracksSelected(
        parameters: Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection>
    ) = loadControl.onTracksSelected(parameters, trackGroups, trackSelections)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean =
        loadControl.retainBackBufferFromKeyframe(playerId)

    override fun shouldContinueLoading(parameters: Parameters): Boolean {
        val continueLoading = loadControl.shouldContinueLoading(parameters)
        // The target is interpreted as seconds and converted to microseconds to match
        // bufferedDurationUs; a target of 20 gives 20_000_000.
        val targetBufferUs = abr.targetBuffer.toDuration(DurationUnit.SECONDS).inWholeMicroseconds
        // Both conditions must hold. With a 20 s target and 25 s buffered, this returns false even
        // if the wrapped control would keep loading.
        return continueLoading && parameters.bufferedDurationUs < targetBufferUs
    }

    override fun shouldContinuePreloading(
        playerId: PlayerId,
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long
    ): Boolean = loadControl.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs)

    override fun shouldStartPlayback(parameters: Parameters): Boolean = loadControl.shouldStartPlayback(parameters)
}
