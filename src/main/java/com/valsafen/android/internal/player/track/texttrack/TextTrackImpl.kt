/*
 * A text track that keeps its cues in one ordered list and the cues that are currently active in a
 * second list, and reports each change as an event. Adding, removing and re-timing cues keep
 * activeStartIndex in step. That field is a cursor into cues, and updateActiveCues resumes its
 * scan from it. updateActiveCues takes the current time, refreshes activeCues and returns the next
 * time the active set can change. The mode is not stored on the track; it is read and written
 * through the Adapter.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.event.track.texttrack.AddCueEventImpl
import com.valsafen.android.internal.event.track.texttrack.ChangeEventImpl
import com.valsafen.android.internal.event.track.texttrack.CueChangeEventImpl
import com.valsafen.android.internal.event.track.texttrack.EnterCueEventImpl
import com.valsafen.android.internal.event.track.texttrack.ExitCueEventImpl
import com.valsafen.android.internal.event.track.texttrack.RemoveCueEventImpl
import com.valsafen.android.internal.event.track.texttrack.UpdateCueEventImpl
import com.valsafen.android.internal.player.track.AbstractTrack
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.player.track.texttrack.cue.isActiveAt
import com.valsafen.android.internal.player.track.texttrack.cue.list.SortedTextTrackCueList
import com.valsafen.android.internal.player.track.texttrack.cue.list.CueComparators.compareCueByStartAndEndTime
import com.valsafen.android.internal.util.containsExact
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Implementation of the [TextTrack] interface.
 */
internal open class TextTrackImpl(
    id: String? = null,
    uid: Int = TrackUids.nextTrackUid(),
    label: String? = null,
    language: String? = null,
    kind: String? = null,
    override val inBandMetadataTrackDispatchType: String? = null,
    override var readyState: TextTrackReadyState = TextTrackReadyState.NONE,
    override val type: TextTrackType = TextTrackType.NONE,
    override val source: String? = null,
    override val isForced: Boolean = false,
    override val captionChannel: Int? = null,
    private val adapter: Adapter,
) : AbstractTrack(id, uid, label, language, kind), TextTrack {

    /**
     * This is the position in cues where the next non-seek scan starts. A cue inserted before it
     * pulls it back, and a removal before it moves it down by one so it keeps pointing at the same
     * cue.
     */
    private var activeStartIndex: Int = 0

    override var mode: TextTrackMode
        get() = adapter.mode
        set(mode) {
            adapter.mode = mode
        }

    override val cues: SortedTextTrackCueList = SortedTextTrackCueList()
    override val activeCues: SortedTextTrackCueList = SortedTextTrackCueList()

    fun addCue(cue: BaseCue) {
        cue.setTrack(this)
        val index = cues.add(cue)
        // A negative index means the cue was not inserted, so no ADDCUE event is sent.
        if (index < 0) {
            return
        }
        // Otherwise the new cue would sit before the cursor and never be scanned. For example,
        // with the cursor at 5 and the cue inserted at 2, the cursor becomes 2.
        if (index < activeStartIndex) {
            activeStartIndex = index
        }
        dispatchEventSync(AddCueEventImpl(TextTrackEventTypes.ADDCUE, Date(), this, cue))
    }

    fun addCues(cues: List<BaseCue>) {
        this.cues.beforeBulkAdd(cues.size)
        // The events are held back until every cue is inserted, so each listener sees the complete
        // list.
        val events: MutableList<AddCueEventImpl> = ArrayList(cues.size) // collect the addCue events that may occur
        val now = Date()
        for (cue in cues) {
            cue.setTrack(this)
            val index = this.cues.add(cue)
            if (index < 0) continue
            if (index < activeStartIndex) {
                activeStartIndex = index
            }
            events.add(AddCueEventImpl(TextTrackEventTypes.ADDCUE, now, this, cue))
        }
        for (event in events) {
            dispatchEventSync(event)
        }
    }

    fun updateCue(cue: BaseCue) {
        dispatchEventSync(UpdateCueEventImpl(TextTrackEventTypes.UPDATECUE, Date(), this, cue))
    }

    /**
     * Applies a change of the time of a [BaseCue] of this track,
     * keeping the cue lists of this track in order.
     *
     * @param cue The cue to mutate.
     * @param block The function that performs the mutation.
     */
    internal fun mutateCueTime(cue: BaseCue, block: () -> Unit) {
        // require throws if the cue belongs to another track, and the check below throws if the
        // cue was missing from cues.
        require(cue.track == this)

        var activeBefore = false
        if (activeCues.remove(cue) >= 0) {
            activeBefore = true
        }
        // The cue leaves the ordered list before block runs, because changing its time while it is
        // in the list would break the order. It is re-inserted at its new position afterwards.
        val startIndex = cues.remove(cue)
        check(startIndex >= 0)
        // For example, with the cursor at 4, removing the cue at 1 moves the cursor to 3, which is
        // the same cue as before.
        if (startIndex < activeStartIndex) {
            activeStartIndex--
        }

        block.invoke()

        val index = cues.add(cue)
        // If re-insertion fails, the cue is detached and reported as removed, and it is not put
        // back into activeCues.
        if (index < 0) {
            cue.setTrack(null)
            this.dispatchEventSync(RemoveCueEventImpl(TextTrackEventTypes.REMOVECUE, Date(), this, cue))
            return
        } else if (index < activeStartIndex) {
            activeStartIndex = index
        }
        // Only a cue that was active before goes back into activeCues; whether it is still active
        // at the new time is settled by the next updateActiveCues.
        if (activeBefore) {
            activeCues.add(cue)
        }
    }

    fun removeCue(cue: BaseCue) {
        // The cue is detached before the lookup, and a cue that was not in this track sends no
        // event.
        cue.setTrack(null)
        val removedIndex = cues.remove(cue)
        if (removedIndex < 0) {
            return  // do not emit event when cue was not in this track
        }
        if (removedIndex < activeStartIndex) {
            activeStartIndex--
        }
        activeCues.remove(cue)
        dispatchEventSync(RemoveCueEventImpl(TextTrackEventTypes.REMOVECUE, Date(), this, cue))
    }

    /**
     * Collects each cue that ends at or before minimumEndTime. The scan stops at the first cue
     * that starts at or after that time, because in start order no later cue can end earlier. For
     * example, with a minimum of 10, [2,8] is removed, [5,12] is kept and [11,15] ends the scan.
     * The removal happens in a second pass.
     */
    fun removeCuesBefore(minimumEndTime: Double): List<BaseCue> {
        val removable: MutableList<BaseCue> = ArrayList()
        for (cue in cues.asList()) {
            if (cue.endTime <= minimumEndTime) {
                removable.add(cue)
            } else if (minimumEndTime <= cue.startTime) {
                break
            }
        }
        for (cue in removable) {
            removeCue(cue)
        }
        return removable
    }

    fun removeAllCues() {
        // A copy is taken because cues.clear() empties the list that the later REMOVECUE events
        // need.
        val removable: List<BaseCue> = ArrayList(cues.asList())
        // Remove cues from all lists
        for (cue in removable) {
            cue.setTrack(null)
        }
        cues.clear()
        activeCues.clear()
        activeStartIndex = 0
        // Signal removal of cues
        for (cue in removable) {
            dispatchEventSync(RemoveCueEventImpl(TextTrackEventTypes.REMOVECUE, Date(), this, cue))
        }
    }

    /**
     * Returns the earliest end of an active cue or start of an unstarted cue, or INFINITE if there
     * is none. For example, at 5s, with an active cue ending at 7s and the next cue starting at
     * 6s, it returns 6s.
     */
    internal fun updateActiveCues(currentTime: Duration, isSeek: Boolean): Duration {
        var modified = false
        var nextChangeTime: Duration = Duration.INFINITE
        val activeList = activeCues.textTrackCueList
        // Drop cues that are no longer active, tracking the earliest end time of the remaining ones
        activeList.retainAll {
            val isActiveCue = it.isActiveAt(currentTime.toDouble(DurationUnit.SECONDS))
            if (isActiveCue) {
                val ce = it.endTime.toDuration(DurationUnit.SECONDS)
                nextChangeTime = nextChangeTime.coerceAtMost(ce)
            } else {
                modified = true
            }
            isActiveCue
        }
        val sortedCues = cues.asList()
        // When seeking, search for active cues from the first cue
        val firstActive = if (isSeek) 0 else activeStartIndex
        var i = firstActive
        while (i < sortedCues.size) {
            val cue = sortedCues[i]
            val cueStart = cue.startTime.toDuration(DurationUnit.SECONDS)
            // Because cues is in start order, no cue after this one can be active yet.
            if (cueStart > currentTime) {
                // First cue that has not started yet: stop searching
                nextChangeTime = nextChangeTime.coerceAtMost(cueStart)
                break
            }
            if (cue.isActiveAt(currentTime.toDouble(DurationUnit.SECONDS))) {
                // This skips cues that retainAll already kept, so none is added twice.
                if (!activeList.containsExact(cue)) {
                    modified = true
                    activeList.add(cue)
                }
                val cueEnd = cue.endTime.toDuration(DurationUnit.SECONDS)
                nextChangeTime = nextChangeTime.coerceAtMost(cueEnd)
            }
            i++
        }
        // Remember where the search stopped for the next update
        activeStartIndex = i
        // Order active cues by start/end time
        if (modified) {
            // The list is sorted only when cues were added or dropped.
            activeList.sortWith(compareCueByStartAndEndTime)
        }
        return nextChangeTime
    }

    /**
     * Dispatches a cue change event for this track.
     */
    fun cueChange() {
        dispatchEventSync(CueChangeEventImpl(TextTrackEventTypes.CUECHANGE, Date(), this))
    }

    fun enterCue(cue: BaseCue) {
        // The cue joins activeCues directly, without moving activeStartIndex.
        activeCues.add(cue)
        dispatchEventSync(EnterCueEventImpl(TextTrackEventTypes.ENTERCUE, Date(), this, cue))
    }

    fun exitCue(cue: BaseCue) {
        activeCues.remove(cue)
        dispatchEventSync(ExitCueEventImpl(TextTrackEventTypes.EXITCUE, Date(), this, cue))
    }

    /**
     * Signals that this track has changed; a disabled track restarts its cue search from the first cue.
     */
    fun change() {
        // A disabled track resets its cursor, so its next scan starts from the first cue.
        if (mode == TextTrackMode.DISABLED) {
            activeStartIndex = 0
        }

        dispatchEventSync(ChangeEventImpl(TextTrackEventTypes.CHANGE, Date(), this))
    }

    /**
     * Supplies the mode for this track, and every mode read and write goes through it.
     */
    interface Adapter {
        var mode: TextTrackMode
    }
}
