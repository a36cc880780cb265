/*
 * Turns a cue into timed enter and exit events whose time is the cue's start or end, in seconds,
 * as a Duration. The shared comparator sorts mixed events into one timeline, and dispatch notifies
 * the cue first and then its track, if it has one. Each cue yields an enter event no later than
 * its exit event.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import kotlin.comparisons.compareValues
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal sealed class CueEvent(val cue: BaseCue, val time: Duration) {

    companion object {
        private val timeComparator = Comparator<CueEvent> { o1, o2 ->
            compareValues(o1.time, o2.time)
        }
        /**
         * Ties on time are broken by the uid of the cue's track, so events at one instant group by
         * track.
         */
        private val trackComparator: Comparator<CueEvent> =  Comparator<CueEvent> { o1, o2 ->
            val result = timeComparator.compare(o1, o2)
            if (result != 0) {
                return@Comparator result
            }
            // A cue with no track sorts as uid 0 and so ties with any track whose uid is 0.
            val o1Track = o1.cue.track?.uid ?: 0
            val o2Track = o2.cue.track?.uid ?: 0
            compareValues(o1Track, o2Track)
        }

        // Orders by time, then by track uid, then enter events before exit events.
        val comparator = Comparator<CueEvent> { o1, o2 ->
            val result = trackComparator.compare(o1, o2)
            if (result != 0) {
                return@Comparator result
            }
            val o1Type = when (o1) {
                is EnterEvent -> 0
                is ExitEvent -> 1
            }
            val o2Type = when (o2) {
                is EnterEvent -> 0
                is ExitEvent -> 1
            }
            compareValues(o1Type, o2Type)
        }
    }

    abstract fun dispatch()

    /**
     * startTime is read as seconds, so a start of 2 puts the event at 2s.
     */
    class EnterEvent(cue: BaseCue) : CueEvent(cue, cue.startTime.toDuration(DurationUnit.SECONDS)) {
        override fun dispatch() {
            cue.enter()
            cue.track?.enterCue(cue)
        }
    }

    /**
     * endTime is clamped up to startTime, so a cue with start 5 and end 3 exits at 5s, and the
     * comparator then places the exit after the enter.
     */
    class ExitEvent(cue: BaseCue) :
        CueEvent(cue, cue.endTime.coerceAtLeast(cue.startTime).toDuration(DurationUnit.SECONDS)) {
        override fun dispatch() {
            cue.exit()
            cue.track?.exitCue(cue)
        }
    }

}
