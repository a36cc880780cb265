/*
 * Holds a text track cue's id, times and JSON content, and dispatches enter, exit and update
 * events to its listeners synchronously. Time changes from the startTime and endTime setters or
 * from update all go through applyTimes. When the cue belongs to a track, the write is handed to
 * the track's mutateCueTime as a block; otherwise the backing fields are set at once. enter and
 * exit toggle isActive before firing their events. Equality and hashing use the id, the times
 * given at construction and the deep content, so they give the same answers after the times are
 * moved.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.api.event.track.texttrack.texttrackcue.TextTrackCueEvent
import com.valsafen.android.api.event.track.texttrack.texttrackcue.TextTrackCueEventTypes
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.track.texttrack.texttrackcue.EnterEventImpl
import com.valsafen.android.internal.event.track.texttrack.texttrackcue.ExitEventImpl
import com.valsafen.android.internal.event.track.texttrack.texttrackcue.UpdateEventImpl
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.util.deepEquals
import com.valsafen.android.internal.util.deepHashCode
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Date

internal open class BaseCue(
    override val id: String,
    override val uid: Long = TrackUids.nextCueUid(),
    startTime: Double,
    endTime: Double,
    override val content: JSONObject?
) : DefaultEventDispatcher<TextTrackCueEvent<*>>(), TextTrackCue {

    /**
     * Construction times feed equals and hashCode and are never reassigned, unlike the mutable
     * times below.
     */
    private val initialStartTime: Double = startTime
    private val initialEndTime: Double = endTime

    // backing values, written directly without triggering an update
    private var _startTime: Double = startTime
    private var _endTime: Double = endTime

    override var startTime: Double
        get() = _startTime
        set(value) {
            // An equal value is a no-op; any other value goes through update, which also fires an
            // UPDATE event.
            if (_startTime == value) return
            update(value, endTime)
        }

    override var endTime: Double
        get() = _endTime
        set (value) {
            if (_endTime == value) return
            update(startTime, value)
        }

    /**
     * Held weakly so the cue does not keep its track reachable; it is null until setTrack is
     * called with a track.
     */
    private var _track: WeakReference<TextTrackImpl?>? = null

    override val track: TextTrackImpl?
        get() = _track?.get()

    fun applyTimes(startTime: Double, endTime: Double) {
        // Read once, because the weak reference could be cleared between two separate reads.
        val currentTrack = track // cache track reference

        // apply times directly if track is not set
        if (currentTrack == null) {
            _startTime = startTime
            _endTime = endTime
            return
        }

        currentTrack.mutateCueTime(this) {
            setTimesDirect(this, startTime, endTime)
        }

    }

    var isActive: Boolean = false
        private set

    internal fun setTrack(track: TextTrackImpl?) {
        _track = if (track != null) {
            WeakReference(track)
        } else {
            null
        }
    }

    fun enter() {
        isActive = true
        dispatchEventSync(
            EnterEventImpl(TextTrackCueEventTypes.ENTER, Date(), this)
        )
    }

    fun exit() {
        isActive = false
        dispatchEventSync(
            ExitEventImpl(TextTrackCueEventTypes.EXIT, Date(), this)
        )
    }

    /**
     * Matches on id and construction times, then requires non-null content that deep-equals the
     * other cue's, so two cues whose content is null are never the same here.
     */
    open fun isSameCue(cue: BaseCue): Boolean {
        if (id != cue.id ||
                initialStartTime != cue.initialStartTime ||
                initialEndTime != cue.initialEndTime) {

            return false
        }
        val content = this.content
        return content != null && content.deepEquals(cue.content)
    }

    /**
     * Defaults keep the current times, so update() with no arguments skips applyTimes; an UPDATE
     * event is dispatched whether or not a time changed.
     */
    fun update(startTime: Double = this.startTime, endTime: Double = this.endTime) {
        if (startTime != this.startTime ||
                endTime != this.endTime) {

            applyTimes(startTime, endTime)
        }

        dispatchEventSync(
            UpdateEventImpl(TextTrackCueEventTypes.UPDATE, Date(), this)
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is BaseCue) {
            return isSameCue(other)
        }
        return false
    }

    /**
     * Computed on the first hashCode call and reused; NONE means the first computation is not
     * synchronized across threads.
     */
    private val contentHashCode by lazy(LazyThreadSafetyMode.NONE) {
        deepContentHashCode(this)
    }

    override fun hashCode(): Int {
        // Only the initial times are mixed in, so moving startTime from 2.0 to 3.0 leaves the hash
        // unchanged.
        var hash = id.hashCode()
        hash = hash * 31 + initialStartTime.hashCode()
        hash = hash * 31 + initialEndTime.hashCode()
        hash = hash * 31 + contentHashCode
        return hash
    }

    companion object {
        /**
         * Writes the private backing fields for the block passed to mutateCueTime; going through
         * the setters instead would call update again, re-enter applyTimes and fire a second
         * UPDATE.
         */
        private fun setTimesDirect(cue: BaseCue, startTime: Double, endTime: Double) {
            cue._startTime = startTime
            cue._endTime = endTime
        }

        private inline fun deepContentHashCode(cue: BaseCue): Int {
            // Null content hashes to 0.
            return cue.content?.deepHashCode() ?: 0
        }
    }
}
