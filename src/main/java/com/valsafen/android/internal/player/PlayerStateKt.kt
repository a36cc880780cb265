/*
 * Turns snapshots of a content player into player events: capturePlayerState copies the player's
 * current values into a PlayerState, and applyPlayerState compares a newer snapshot with an older
 * one and sends the matching events through the dispatcher. Callers keep the previous snapshot and
 * pass it as from, with the fresh capture as to. Events go out in the fixed order of the checks,
 * and each one is stamped with the wall-clock time at dispatch.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.internal.event.EventDispatcherWithAll
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.DurationChangeEventImpl
import com.valsafen.android.internal.event.player.EndedEventImpl
import com.valsafen.android.internal.event.player.ErrorEventImpl
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.PauseEventImpl
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEventImpl
import com.valsafen.android.internal.event.player.SeekingEventImpl
import com.valsafen.android.internal.event.player.TimeUpdateEventImpl
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import java.util.Date

// Dispatches the events describing the change from the [from] snapshot to the [to] snapshot.
internal fun applyPlayerState(to: PlayerState, from: PlayerState, dispatcher: EventDispatcherWithAll<PlayerEvent<*>>) {
    // Values from the older snapshot; its currentProgramDateTime is never read, so only the new
    // one reaches the time update event.
    val oldCurrentTime = from.currentTime
    val oldDuration = from.duration
    val oldEnded = from.isEnded
    val oldError = from.error
    val oldMuted = from.isMuted
    val oldPaused = from.isPaused
    val oldPlaybackRate = from.playbackRate
    val oldReadyState = from.readyState
    val oldSeeking = from.isSeeking
    val oldVideoWidth = from.videoWidth
    val oldVideoHeight = from.videoHeight
    val oldVolume = from.volume

    val currentTime = to.currentTime
    val duration = to.duration
    val ended = to.isEnded
    val error = to.error
    val muted = to.isMuted
    val paused = to.isPaused
    val playbackRate = to.playbackRate
    val readyState = to.readyState
    val seeking = to.isSeeking
    val videoWidth = to.videoWidth
    val videoHeight = to.videoHeight
    val volume = to.volume
    val currentProgramDateTime = to.currentProgramDateTime

    // Pause and play fire only on a transition of isPaused, so two paused snapshots in a row send
    // nothing.
    if (paused && !oldPaused) {
        dispatcher.dispatchEvent(PauseEventImpl(Date(), currentTime))
    } else if (!paused && oldPaused) {
        dispatcher.dispatchEvent(PlayEventImpl(Date(), currentTime))
    }
    // Unlike the transition checks, this check and the other readyState threshold checks fire on
    // every call while readyState compares at or above the named level, not only when it rises.
    if (readyState >= ReadyState.HAVE_METADATA) {
        dispatcher.dispatchEvent(LoadedMetadataEventImpl(PlayerEventTypes.LOADEDMETADATA, Date(), currentTime))
    }
    // A NaN duration is never announced; because NaN never equals itself, a NaN-to-NaN pair passes
    // the first test and is stopped by the second.
    if (duration != oldDuration) {
        if (!duration.isNaN()) {
            dispatcher.dispatchEvent(DurationChangeEventImpl(PlayerEventTypes.DURATIONCHANGE, Date(), duration))
        }
    }
    // A change in either dimension sends one resize event carrying both new values, for example
    // going from 1280x720 to 1920x720.
    if (videoWidth != oldVideoWidth || videoHeight != oldVideoHeight) {
        dispatcher.dispatchEvent(ResizeEventImpl(Date(), currentTime, videoWidth, videoHeight))
    }
    if (playbackRate != oldPlaybackRate) {
        dispatcher.dispatchEvent(RateChangeEventImpl(Date(), currentTime, playbackRate))
    }
    // Any difference in position, forward or backward, sends a time update carrying the new
    // program date time, which may be null.
    if (currentTime != oldCurrentTime) {
        dispatcher.dispatchEvent(TimeUpdateEventImpl(Date(), currentTime, currentProgramDateTime))
    }
    // Ended fires once, when isEnded turns true; turning false sends nothing.
    if (ended && !oldEnded) {
        dispatcher.dispatchEvent(EndedEventImpl(Date(), currentTime))
    }
    if (readyState >= ReadyState.HAVE_CURRENT_DATA) {
        dispatcher.dispatchEvent(LoadedDataEventImpl(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
    }
    // Seeking and seeked mirror pause and play, with one event per transition of isSeeking.
    if (seeking && !oldSeeking) {
        dispatcher.dispatchEvent(SeekingEventImpl(Date(), currentTime))
    } else if (!seeking && oldSeeking) {
        dispatcher.dispatchEvent(SeekedEventImpl(Date(), currentTime))
    }
    // A mute toggle alone also fires a volume change, though the event carries only the volume:
    // muting at 0.8 sends 0.8.
    if (volume != oldVolume || muted != oldMuted) {
        dispatcher.dispatchEvent(VolumeChangeEventImpl(Date(), currentTime, volume))
    }
    if (readyState >= ReadyState.HAVE_FUTURE_DATA) {
        dispatcher.dispatchEvent(CanPlayEventImpl(PlayerEventTypes.CANPLAY, Date(), currentTime))
    }
    if (readyState >= ReadyState.HAVE_ENOUGH_DATA) {
        dispatcher.dispatchEvent(CanPlayThroughEventImpl(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
    }
    if (readyState != oldReadyState) {
        dispatcher.dispatchEvent(ReadyStateChangeEventImpl(Date(), currentTime, readyState))
    }
    // A non-null error is wrapped as a media load exception and dispatched on every call, even
    // when the message matches the older snapshot.
    error?.let {
        val msg = ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, it)
        dispatcher.dispatchEvent(ErrorEventImpl(Date(), msg))
    }
}

/**
 * Reads every ContentPlayer property once into a snapshot for applyPlayerState to compare.
 */
internal fun capturePlayerState(player: ContentPlayer): PlayerState {
    return PlayerState(
        currentTime = player.currentTime,
        currentProgramDateTime = player.currentProgramDateTime,
        duration = player.duration,
        isEnded = player.isEnded,
        error = player.error,
        isMuted = player.isMuted,
        isPaused = player.isPaused,
        playbackRate = player.playbackRate,
        readyState = player.readyState,
        isSeeking = player.isSeeking,
        videoWidth = player.videoWidth,
        videoHeight = player.videoHeight,
        volume = player.volume
    )
}
