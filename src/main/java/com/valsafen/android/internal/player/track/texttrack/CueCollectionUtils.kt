package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Collects the cues of a text track that overlap a time interval.
 */
internal object CueCollectionUtils {

    /**
     * Add the cues in-between the interval from [from] to [to] to the given [collection].
     *
     * @param track the track whose cues should be collected
     * @param from the start of the time-interval (exclusive)
     * @param to the end of the time-interval (inclusive)
     * @param collection the cues that match the criteria will be added to this collection
     */
    fun collectCuesBetween(
        track: TextTrackImpl,
        from: Duration,
        to: Duration,
        collection: MutableCollection<BaseCue>,
    ) {
        for (cue in track.cues.asList()) {
            // Cues are assumed sorted by startTime; a cue starting exactly at to still matches
            // because to is inclusive.
            if (cue.startTime.toDuration(DurationUnit.SECONDS) > to) {
                // startTimes are ordered, no more cues can match
                break
            }
            // A cue ending exactly at from is excluded because from is exclusive; cues already in
            // the collection are not added twice.
            if (from < cue.endTime.toDuration(DurationUnit.SECONDS) && !collection.contains(cue)) {
                collection.add(cue)
            }
        }
    }
}
