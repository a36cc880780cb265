package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.internal.event.eventFlow
import com.valsafen.android.internal.player.timeUpdateInterval
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge

internal class TimeMarchesOnLoop(
    private val manager: TextTrackManager,
) {

    /**
     * Runs until playback has not started or no track is enabled; each pass either waits for a
     * wake-up or advances the playhead once.
     */
    suspend fun run(scope: CoroutineScope) {
        while (true) {
            // Throws CancellationException if the scope was cancelled, so a cancelled scope stops
            // the loop before it touches the manager again.
            scope.ensureActive()
            if (!manager.hasStarted || manager.enabledTracks.isEmpty()) {
                // no more loop needed
                break
            }
            val nextChangeTime: Duration = manager.nextChangeTime
            val currentTime = manager.player.currentTime.toDuration(DurationUnit.SECONDS)
            // The threshold scales with playbackRate: at rate 2 twice the interval of media time
            // passes between timeupdates, so the wait is only worth it while the change is farther
            // away than that.
            if (nextChangeTime - currentTime > timeUpdateInterval * manager.player.playbackRate) {
                // there is more than one timeUpdateInterval to go, we need an extra timeupdate
                // event to ensure the playhead is in the proper interval

                merge(
                    manager.player.eventFlow(PlayerEventTypes.TIMEUPDATE),
                    /*
                     Either get a timeupdate event or stop listening when the nextChangeTime changes
                     to a different value. There still may be a timeupdate event racing us, resulting
                     in an extra iteration.
                    */
                    ChangeTimeFilterFlow(manager.nextChangeTimeFlow, nextChangeTime),
                ).first()
            } else {
                // do single move-the-playhead operation
                manager.nextFrame()
                // nextFrame suspends, so cancellation is checked again before the cues are
                // updated.
                scope.ensureActive()
                manager.timeMarchesOn()
            }
        }
    }
}
