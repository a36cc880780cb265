package com.valsafen.android.internal.player.track.texttrack.cue.list

import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue

internal object CueComparators {

  /**
   * Compares cues by start time, then by end time, in ascending order.
   */
  val compareCueByStartAndEndTime: Comparator<BaseCue> by lazy(LazyThreadSafetyMode.NONE) {
    createCueComparator()
  }

  internal fun createCueComparator(): Comparator<BaseCue> {
    // Start time decides first; end time only breaks ties, e.g. cues at 1..3 and 1..2 order as
    // 1..2, then 1..3.
    return EndTimeTiebreakComparator(StartTimeComparator())
  }

  /**
   * Compares only cue start-times.
   */
  internal class StartTimeComparator : Comparator<BaseCue> {
    override fun compare(a: BaseCue, b: BaseCue) = compareValues(a.startTime, b.startTime)
  }

  internal class EndTimeTiebreakComparator(val primary: Comparator<BaseCue>) : Comparator<BaseCue> {
    override fun compare(a: BaseCue, b: BaseCue): Int {
      val startTimeCompare = primary.compare(a, b)
      if (startTimeCompare != 0) return startTimeCompare
      // use end time as tie-break when start times are equal
      return compareValues(a.endTime, b.endTime)
    }
  }

}
