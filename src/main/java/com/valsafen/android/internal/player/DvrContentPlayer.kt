/*
 * Presents two content players as one DVR player whose timeline is program date time in epoch
 * seconds: the live player plays at the live edge and the dvr player serves seeks back into the
 * window. Setting currentTime or currentProgramDateTime picks which of the two is active, and
 * switchToPlayer hands volume, mute, play state, surface and aspect ratio from one to the other.
 * The buffered, played and seekable ranges and most forwarded events are moved onto that shared
 * timeline by adding the gap between a player's program date time and its own currentTime.
 * setSource loads both players with reordered source lists.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.ProgressEvent
import com.valsafen.android.api.event.player.RateChangeEvent
import com.valsafen.android.api.event.player.ReadyStateChangeEvent
import com.valsafen.android.api.event.player.ResizeEvent
import com.valsafen.android.api.event.player.VolumeChangeEvent
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.CurrentSourceChangeEventImpl
import com.valsafen.android.internal.event.player.EndedEventImpl
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.player.PlayingEventImpl
import com.valsafen.android.internal.event.player.ProgressEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEventImpl
import com.valsafen.android.internal.event.player.SeekingEventImpl
import com.valsafen.android.internal.event.player.TimeUpdateEventImpl
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.event.player.WaitingEventImpl
import com.valsafen.android.internal.timerange.TimeRangeImpl
import com.valsafen.android.internal.timerange.TimeRangesImpl
import com.valsafen.android.internal.timerange.toInternal
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.SourceTypeGuesser
import java.util.Date
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * livePlayer is active from construction because it is the player handed to
 * SwappableContentPlayer; dvrPlayer stays idle until a finite seek.
 */
internal class DvrContentPlayer(
    private val livePlayer: ContentPlayer,
    private val dvrPlayer: ContentPlayer
) : SwappableContentPlayer(livePlayer) {

    override fun destroy(
        detachOnly: Boolean,
        callback: ResultCallback<Void>?
    ) {
        // The active player is torn down by super.destroy first; only in its completion is the
        // other player destroyed, and that player's result then goes to the caller's callback.
        super.destroy(detachOnly, ResultCallback {
            // unless only detaching, also destroy the player that is not active
            if (detachOnly) {
                // Detach-only leaves the inactive player untouched and reports success at once.
                callback?.onResult(null)
            } else {
                if (player === livePlayer) {
                    dvrPlayer.destroy(callback)
                } else {
                    livePlayer.destroy(callback)
                }
            }
        })
    }

    /**
     * Shifts the active player's ranges by program date time minus currentTime: with a program
     * date time of 5000 s and currentTime 100, a buffered [90, 120] becomes [4990, 5020].
     */
    override val buffered: TimeRanges get() = player.buffered.toInternal()
        .shift(player.currentProgramDateTime.orNow().toSeconds() - player.currentTime)

    /**
     * Never returns null, because a missing value from the active player is replaced by the
     * current date.
     */
    override var currentProgramDateTime: Date?
        get() = super.currentProgramDateTime.orNow()
        set(currentProgramDateTime) {
        // Goes through the currentTime setter, so a null date becomes positive infinity and
        // selects the live player.
        currentTime = currentProgramDateTime?.toSeconds() ?: Double.POSITIVE_INFINITY
    }

    /**
     * Reads as the program date time in epoch seconds; checkNotNull cannot fail because the getter
     * above falls back to now.
     */
    override var currentTime: Double
        get() = checkNotNull(currentProgramDateTime).toSeconds()
        set(currentTime) {
        // Positive infinity is the only value that returns to the live player, and that value is
        // also written to livePlayer.currentTime.
        if (currentTime == Double.POSITIVE_INFINITY) {
            switchToPlayer(livePlayer, true)
            livePlayer.currentTime = currentTime
        } else {
            // A finite time is passed through clipToNearest on the seekable ranges, which are read
            // before the switch, while the previous player is still active.
            val seekableRange = seekable.toInternal()
            val clipped = seekableRange.clipToNearest(currentTime)
            switchToPlayer(dvrPlayer, true)
            // Seconds become epoch milliseconds for the Date, e.g. 4990.5 s gives 4990500 ms, so
            // the dvr player seeks by program date time rather than by its own currentTime.
            dvrPlayer.currentProgramDateTime = Date(clipped.seconds.inWholeMilliseconds)
        }
    }

    /**
     * Unions the live player's ranges, taken unshifted, with the dvr player's ranges shifted by
     * that player's date-minus-time offset; the offset comes from dvrPlayer even while the live
     * player is active.
     */
    override val played: TimeRanges get() {
        val liveTimeRanges = livePlayer.played.toInternal()
        val dvrTimeRanges = dvrPlayer.played.toInternal()

        val timesUpdate = dvrPlayer.currentTime
        val dateTimeUpdate = dvrPlayer.currentProgramDateTime.orNow().toSeconds()

        val dateOffset = dateTimeUpdate - timesUpdate
        val shiftedDvrRange = dvrTimeRanges.shift(dateOffset)

        return liveTimeRanges.union(shiftedDvrRange)
    }

    /**
     * While the dvr player is active, its own seekable ranges are shifted onto the date timeline.
     */
    override val seekable: TimeRanges get() = if (player == dvrPlayer) {
        dvrPlayer.seekable.toInternal()
            .shift(dvrPlayer.currentProgramDateTime.orNow().toSeconds() - dvrPlayer.currentTime)
    } else {
        // Otherwise a window of windowSize seconds ending at the current wall-clock time is built,
        // e.g. windowSize 300 with now at 10000 s gives [9700, 10000]; with no dvr window on the
        // source the result is empty.
        val windowSize = player.source?.dvr?.windowSize
        if (windowSize != null) {
            val windowEnd = Date().toSeconds()
            val windowBegin = windowEnd - windowSize
            TimeRangesImpl(listOf(TimeRangeImpl(windowBegin, windowEnd)))
        } else {
            TimeRangesImpl.empty()
        }
    }

    // re-dispatch the events forwarded by the active player, with the current time
    // expressed as the program date time in seconds
    override fun handleForwardedPlayerEvent(event: PlayerEvent<*>): Boolean {
        // Type-specific fields such as playback rate, ready state, size and volume are copied by
        // casting the event; types not listed are dispatched as received.
        val forwardedEvent: PlayerEvent<*> = when (event.type) {
            PlayerEventTypes.PLAY -> PlayEventImpl(event.date, currentTime)
            PlayerEventTypes.PLAYING -> PlayingEventImpl(event.date, currentTime)
            PlayerEventTypes.PAUSE -> PauseEventImpl(event.date, currentTime)
            PlayerEventTypes.WAITING -> WaitingEventImpl(event.date, currentTime)
            PlayerEventTypes.TIMEUPDATE -> TimeUpdateEventImpl(
                event.date,
                currentTime,
                currentProgramDateTime
            )
            PlayerEventTypes.SEEKED -> SeekedEventImpl(event.date, currentTime)
            PlayerEventTypes.SEEKING -> SeekingEventImpl(event.date, currentTime)
            // The progress event keeps the type carried by the original event rather than a fixed
            // constant.
            PlayerEventTypes.PROGRESS -> ProgressEventImpl(
                (event as ProgressEvent).type,
                event.date,
                currentTime
            )
            PlayerEventTypes.ENDED -> EndedEventImpl(event.date, currentTime)
            PlayerEventTypes.RATECHANGE -> RateChangeEventImpl(
                event.date,
                currentTime,
                (event as RateChangeEvent).playbackRate
            )
            PlayerEventTypes.CANPLAY -> CanPlayEventImpl(
                PlayerEventTypes.CANPLAY,
                event.date,
                currentTime
            )
            PlayerEventTypes.CANPLAYTHROUGH -> CanPlayThroughEventImpl(
                PlayerEventTypes.CANPLAYTHROUGH,
                event.date,
                currentTime
            )
            PlayerEventTypes.LOADEDDATA -> LoadedDataEventImpl(
                PlayerEventTypes.LOADEDDATA,
                event.date,
                currentTime
            )
            PlayerEventTypes.LOADEDMETADATA -> LoadedMetadataEventImpl(
                PlayerEventTypes.LOADEDMETADATA,
                event.date,
                currentTime
            )
            PlayerEventTypes.READYSTATECHANGE -> ReadyStateChangeEventImpl(
                event.date,
                currentTime,
                (event as ReadyStateChangeEvent).readyState
            )
            PlayerEventTypes.RESIZE -> ResizeEventImpl(
                event.date, currentTime,
                (event as ResizeEvent).width, event.height
            )
            PlayerEventTypes.VOLUMECHANGE -> VolumeChangeEventImpl(
                event.date,
                currentTime,
                (event as VolumeChangeEvent).volume
            )
            else -> event
        }

        // Returns true after dispatching synchronously, for every event type.
        dispatchEventSync(forwardedEvent)
        return true
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // As with destroy, the active player is reset first and the inactive one afterwards, and
        // the inactive one's completion reaches the caller.
        super.reset(ResultCallback {
            if (player === livePlayer) {
                dvrPlayer.reset(callback)
            } else {
                livePlayer.reset(callback)
            }
        })
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        // A null source returns without touching either player.
        if (source == null) return

        // The first entry explicitly typed MILLICAST, THEOLIVE or HESP becomes dvrSource.
        val dvrSource = source.sources.find {
            it.type == SourceType.MILLICAST
                    || it.type == SourceType.THEOLIVE
                    || it.type == SourceType.HESP
        }
        val vodSource = source.sources.find {
            // An untyped entry has its type guessed from its URL, so an HLS, HLSX or DASH URL
            // without a type still qualifies as vodSource.
            val type = it.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(it.src)
            type == SourceType.HLS
                    || type == SourceType.HLSX
                    || type == SourceType.DASH
        }

        // Both kinds are required; if either is missing an error event is dispatched and neither
        // player gets a source.
        if (dvrSource == null || vodSource == null) {
            val error = ValsaFenException(
                ErrorCode.SOURCE_INVALID,
                "Invalid Sources Provided with DVR"
            )
            dispatchEvent(ErrorEventImpl(Date(), error))
            return
        }

        // The dvr player receives vodSource first and no callback, so only the live player's
        // completion reaches the caller.
        dvrPlayer.setSource(source.copy(sources = listOf(vodSource, dvrSource)), config, null)
        // The live player is made active without a source-change event before it is loaded, even
        // if an earlier seek left the dvr player active.
        switchToPlayer(livePlayer, false)
        super.setSource(source.copy(sources = listOf(dvrSource, vodSource)), config, callback)
    }

    /**
     * Returns early when the target is already active, so repeated seeks to the same side skip the
     * hand-over.
     */
    private fun switchToPlayer(dvrOrLivePlayer: ContentPlayer, notifySourceChange: Boolean) {
        if (dvrOrLivePlayer === player) {
            return
        }

        val playerToDetach = player
        val surface = playerToDetach.surface
        val aspectRatio = playerToDetach.aspectRatio
        // Mute and volume are copied before the old player is muted below, so the new one inherits
        // the setting in use.
        dvrOrLivePlayer.isMuted = playerToDetach.isMuted
        dvrOrLivePlayer.volume = playerToDetach.volume

        // Play state carries over: a paused old player leaves the new one paused, otherwise the
        // old one is paused and the new one started.
        if (playerToDetach.isPaused) {
            dvrOrLivePlayer.pause()
        } else {
            playerToDetach.pause()
            dvrOrLivePlayer.play()
        }

        // The surface is taken off the old player before swapPlayer and given to the new one
        // afterwards, with the aspect ratio read earlier.
        playerToDetach.surface = null

        swapPlayer(dvrOrLivePlayer)

        dvrOrLivePlayer.surface = surface
        dvrOrLivePlayer.aspectRatio = aspectRatio

        // The old player ends up muted whatever its previous setting, which now lives on the new
        // player.
        playerToDetach.isMuted = true

        // Given the order setSource uses, the event names vodSource when the dvr player becomes
        // active and dvrSource for the live player.
        if (notifySourceChange) {
            dispatchEventSync(
                CurrentSourceChangeEventImpl(
                    player.source?.sources?.first()
                )
            )
        }
    }
}

// falls back to the current date when no program date time is known
@Suppress("NOTHING_TO_INLINE")
private inline fun Date?.orNow(): Date = this ?: Date()

// epoch time of the date, in seconds
@Suppress("NOTHING_TO_INLINE")
private inline fun Date.toSeconds(): Double =
    time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS)
