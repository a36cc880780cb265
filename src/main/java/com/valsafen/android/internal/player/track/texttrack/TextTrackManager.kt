package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SeekingEvent
import com.valsafen.android.api.event.track.texttrack.AddCueEvent
import com.valsafen.android.api.event.track.texttrack.ChangeEvent
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.UpdateCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.CueCollectionUtils.collectCuesBetween
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.player.track.texttrack.cue.isActiveAt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * The text track manager controls the activation of the text tracks
 * and controls the firing of the cue enter/exit events and the track cue change events.
 *
 * It simulates the cue "time marches on" algorithm of the HTML specification.
 */
internal open class TextTrackManager(
    private val player: ContentPlayer,
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    companion object {
        /**
         * A tolerance subtracted from the last update time when collecting the cues that started and ended
         * since the last evaluation.
         */
        val FUDGE_FACTOR = 1.seconds / 6

        /**
         * A tolerance threshold for detecting whether the playhead jumped, i.e. whether the player seeked.
         *
         * @see timeMarchesOn
         */
        val TIME_MARCHES_ON_SEEK_FUDGE_FACTOR = 100.milliseconds
    }

    private var hasSeeked = false

    /**
     * A flag that is true when a play event has been fired.
     */
    private var hasStarted = false

    private var timeMarchesOnJob: Job? = null

    /**
     * A list of all TextTracks that have been added through [addTrack].
     */
    private val tracks = ArrayList<TextTrackImpl>();

    /**
     * A list of enabled TextTracks, i.e. added TextTracks whose mode is not disabled.
     */
    private var enabledTracks: List<TextTrackImpl> = emptyList()

    /**
     * The playhead of the last evaluation.
     */
    private var lastUpdateTime: Duration = ZERO

    /**
     * The cues that were active at the last evaluation.
     */
    private val lastCurrentCues = ArrayList<BaseCue>();

    /**
     * A list of cues that have been introduced since last evaluation.
     *
     * These are the cues added to an enabled track and the cues of newly enabled tracks.
     * They are not reported as cues that started and ended within the current update window.
     */
    private val newlyIntroducedCues = LinkedHashSet<BaseCue>();

    /**
     * The time of the next expected change of the active cues.
     *
     * [ZERO] means that the next evaluation is unconditional, i.e. no next change time is available.
     *
     * Whenever a cue is added, updated or removed, the next change time is recalculated.
     */
    private val nextChangeTime = MutableStateFlow(ZERO)

    private val scope = CoroutineScope(dispatcher)

    /**
     * A callback used to handle mode change for an attached track.
     */
    private val handleTrackModeChange = EventListener<ChangeEvent> {
        updateEnabledTracks();
        timeMarchesOn();
        // While seeking or paused the frame loop is stopped; a later play, seek end or cue change
        // restarts it.
        if (player.isSeeking || player.isPaused) {
            timeMarchesOnJob?.cancel()
            timeMarchesOnJob = null
        } else {
            scheduleTimeMarchesOn()
        }
    }

    /**
     * Callback used to handle cue add.
     */
    private val handleAddCue = EventListener<AddCueEvent> {
        val cue = (it.cue as? BaseCue) ?: return@EventListener
        newlyIntroducedCues.add(cue)
        updateNextChangeTime(cue)
        scheduleTimeMarchesOn()
    }

    /**
     * Callback used to handle cue remove.
     */
    private val handleRemoveCue = EventListener<RemoveCueEvent> {
        val cue = (it.cue as? BaseCue) ?: return@EventListener
        // A removed cue must not be reported as exited on the next evaluation.
        lastCurrentCues.remove(cue)
        newlyIntroducedCues.remove(cue)
        updateNextChangeTime(cue)
        scheduleTimeMarchesOn()
    }

    /**
     * Callback used to handle cue update.
     */
    private val handleUpdateCue = EventListener<UpdateCueEvent> {
        val cue = (it.cue as? BaseCue) ?: return@EventListener
        updateNextChangeTime(cue)
        scheduleTimeMarchesOn()
    }

    /**
     * Callback used to handle video time update.
     */
    private val handleTimeUpdate = EventListener<PlayerEvent<*>> {
        timeMarchesOn()
        // The loop runs only during playback; seeking and pausing stop it so no evaluation runs
        // per frame.
        if (player.isSeeking || player.isPaused) {
            timeMarchesOnJob?.cancel()
            timeMarchesOnJob = null
        } else {
            scheduleTimeMarchesOn()
        }
    }

    private val handlePlay = EventListener<PlayEvent> {
        hasStarted = true
        // Update the text tracks.
        handleTimeUpdate.handleEvent(it)
    }

    /**
     * Callback used to handle seeking.
     */
    private val handleSeeking = EventListener<SeekingEvent> {
        // Forces the next evaluation to treat the jump as a seek even if the new position lies
        // close to the old one.
        hasSeeked = true;

        // Reset the update state.
        nextChangeTime.value = ZERO
        timeMarchesOnJob?.cancel()
        timeMarchesOnJob = null
    }

    init {
        player.addEventListener(PlayerEventTypes.PLAY, handlePlay)
        player.addEventListener(PlayerEventTypes.TIMEUPDATE, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.PLAYING, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.PAUSE, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.SEEKING, handleSeeking)
        player.addEventListener(PlayerEventTypes.SEEKED, handleTimeUpdate)
        scheduleTimeMarchesOn()
    }

    /**
     * Recalculates the next change time after a cue was added, updated or removed.
     */
    private fun updateNextChangeTime(cue: BaseCue) {
        // With ZERO the next evaluation is already unconditional, so no cue can make it any
        // earlier.
        if (nextChangeTime.value != ZERO) {
            // The next update is conditional. Evaluate whether the cue leads to an
            // earlier change or whether its state is changing.
            val playhead = player.currentTime.seconds
            // A cue whose stored active state no longer matches the playhead forces an
            // unconditional evaluation, because its enter or exit event is due now.
            if (cue.isActive != cue.isActiveAt(playhead.toDouble(DurationUnit.SECONDS))) {
                nextChangeTime.value = ZERO
            } else if (lastUpdateTime < cue.startTime.seconds
                && cue.startTime.seconds < nextChangeTime.value) {
                nextChangeTime.value = cue.startTime.seconds
            } else if (lastUpdateTime < cue.endTime.seconds
                && cue.endTime.seconds < nextChangeTime.value) {
                nextChangeTime.value = cue.endTime.seconds
            }
        }
    }

    /**
     * Adds a text track to the list of tracks that is taken into consideration by active text track manager.
     *
     * @param track The text track to be added to the list of tracks maintained by the text track manager.
     *
     * @throws IllegalStateException if TextTrack does not have cue/activeCue list or the track already exists.
     */
    fun addTrack(track: TextTrackImpl) {
        checkNotNull(track.cues)
        checkNotNull(track.activeCues)
        // A track can be added only once; adding it again throws IllegalStateException.
        check(!tracks.contains(track))

        tracks.add(track)
        track.addEventListener(TextTrackEventTypes.CHANGE, handleTrackModeChange);

        // If this is a showing or hidden text track it should be activated immediately.
        if (track.mode != TextTrackMode.DISABLED) {
            updateEnabledTracks();
        }
    }

    /**
     * Updates the list of enabled text tracks.
     *
     * This method also detaches event listeners of any tracks that toggled their mode to [TextTrackMode.DISABLED]
     * and attaches new listeners to tracks that toggled to [TextTrackMode.SHOWING] or [TextTrackMode.HIDDEN].
     */
    private fun updateEnabledTracks() {
        // Listeners are attached and detached only on transitions between the previous and the new
        // enabled list, so a track never holds the cue listeners twice.
        val prevEnabledTracks = enabledTracks
        enabledTracks = tracks.filter { it.mode != TextTrackMode.DISABLED };

        for (track in prevEnabledTracks) {
            if (!enabledTracks.contains(track)) {
                // no longer enabled
                track.removeEventListener(TextTrackEventTypes.ADDCUE, handleAddCue);
                track.removeEventListener(TextTrackEventTypes.REMOVECUE, handleRemoveCue);
                track.removeEventListener(TextTrackEventTypes.UPDATECUE, handleUpdateCue);

                // Forget the cues of the disabled track.
                val cues = track.cues.asList()
                if (cues.isNotEmpty()) {
                    // The disabled track's cues leave the active set silently, without exit
                    // events.
                    lastCurrentCues.removeAll(cues)
                    newlyIntroducedCues.removeAll(cues)
                    scheduleTimeMarchesOn()
                }
            }
        }

        for (track in enabledTracks) {
            if (!prevEnabledTracks.contains(track)) {
                // newly enabled track
                track.addEventListener(TextTrackEventTypes.ADDCUE, handleAddCue);
                track.addEventListener(TextTrackEventTypes.REMOVECUE, handleRemoveCue);
                track.addEventListener(TextTrackEventTypes.UPDATECUE, handleUpdateCue);

                // The cues of the newly enabled track are evaluated on the next update.
                val cues = track.cues.asList()
                if (cues.isNotEmpty()) {
                    // Cues of a newly enabled track count as newly introduced, so none of them is
                    // reported as started and ended within the window.
                    newlyIntroducedCues.addAll(cues)
                    scheduleTimeMarchesOn()
                }
            }
        }
    }

    /**
     * Destroys all allocated resources.
     */
    fun destroy() {
        player.removeEventListener(PlayerEventTypes.PLAY, handlePlay)
        player.removeEventListener(PlayerEventTypes.TIMEUPDATE, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.PLAYING, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.PAUSE, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.SEEKING, handleSeeking)
        player.removeEventListener(PlayerEventTypes.SEEKED, handleTimeUpdate)
        reset()
        // Cancelling the scope stops any running loop; reset has already cancelled the job itself.
        scope.cancel()
    }

    /**
     * Suspends until the next frame.
     */
    open suspend fun nextFrame() {
        awaitFrame()
    }

    /**
     * Removes a text track from the list of tracks that is taken into consideration by active text track manager.
     *
     * @param track The text track to be removed from the list of tracks maintained by the text track manager.
     */
    fun removeTrack(track: TextTrackImpl) {
        tracks.remove(track)

        track.removeEventListener(TextTrackEventTypes.CHANGE, handleTrackModeChange)

        // If this is a Showing or Hidden text track it should be deactivated now.
        if (track.mode != TextTrackMode.DISABLED) {
            updateEnabledTracks()
        }
    }

    /**
     * Removes all tracks and clears cue buffers.
     */
    fun reset() {
        lastCurrentCues.clear();
        // tracks is cleared before each track is removed, so updateEnabledTracks sees no enabled
        // tracks and detaches the cue listeners of every previously enabled track.
        val removedTracks = tracks.toMutableList()
        tracks.clear()
        // Only tracks whose mode is not disabled go through updateEnabledTracks, as in
        // removeTrack.
        removedTracks.forEach(this::removeTrack);
        enabledTracks = emptyList()
        timeMarchesOnJob?.cancel()
        timeMarchesOnJob = null;

        lastUpdateTime = ZERO;
        nextChangeTime.value = ZERO
        hasStarted = false;
        hasSeeked = false;
    }

    /**
     * Update the text track cue list based on the current time of the video.
     */
    fun timeMarchesOn() {
        // Nothing is evaluated before the first play event, with no enabled track, or while
        // seeking; the SEEKED handler triggers the evaluation once the seek ends.
        if (!hasStarted || this.enabledTracks.isEmpty() || player.isSeeking) {
            return
        }

        val previouslyEnabledTracks = this.enabledTracks
        val lastUpdateTime = this.lastUpdateTime
        val currentTime = player.currentTime.seconds

        // A jump backwards beyond the tolerance is handled as a seek, a small step forwards is not.
        var seeked = hasSeeked || currentTime - lastUpdateTime < -TIME_MARCHES_ON_SEEK_FUDGE_FACTOR
        // A seek flag is cleared when the playhead moved forwards by less than
        // TIME_MARCHES_ON_SEEK_FUDGE_FACTOR, so a seek of 50 ms forwards is treated as normal
        // playback and the cues passed in between still get their events.
        if (seeked && currentTime > lastUpdateTime
            && currentTime - lastUpdateTime < TIME_MARCHES_ON_SEEK_FUDGE_FACTOR) {
            seeked = false
        }
        hasSeeked = false

        //  Let current cues be the cues of the enabled text tracks that are active at the current time.
        val currentCues = LinkedHashSet<BaseCue>()
        var nextChangeTime = Duration.INFINITE

        // Evaluate the active cues of each enabled track.
        for (track in previouslyEnabledTracks) {
            val nextTrackChangeTime = track.updateActiveCues(currentTime, seeked)
            nextChangeTime = nextChangeTime.coerceAtMost(nextTrackChangeTime)

            currentCues.addAll(track.activeCues.asList())
        }

        // removed cues calculation
        val oldCues = lastCurrentCues.toMutableSet() // oldCues

        // After a seek, the cues between the last update and the current time are not collected.
        if (!seeked) {
            for (track in previouslyEnabledTracks) {
                // The window starts FUDGE_FACTOR (about 167 ms) before the last update, so cues
                // whose bounds fell just before it are still collected; e.g. last update at 10 s
                // gives a window from about 9.833 s to the current time.
                collectCuesBetween(track, lastUpdateTime - FUDGE_FACTOR, currentTime, oldCues)
            }
        }

        // oldCues is reduced to cues which have ended since.
        val exitCues = oldCues
        oldCues.removeAll { it in currentCues }

        val newCues = LinkedHashSet<BaseCue>()
        if (!seeked) {
            // newCues are cues which started and ended since the last update.
            oldCues.removeAll { cue ->
                when {
                    // A cue starting after the last update and ending by now was never seen
                    // active; it gets both an enter and an exit event.
                    cue.startTime.seconds > lastUpdateTime && cue.endTime.seconds <= currentTime -> {
                        newCues += cue
                        true
                    }
                    else -> false
                }
            }
        }
        // Remove new cues which have already been reported through a separate change event.
        newCues.removeAll(newlyIntroducedCues)
        newlyIntroducedCues.clear()

        val cueEvents = ArrayList<CueEvent>()
        val updatedTracks = LinkedHashSet<TextTrackImpl>()

        for (cue in newCues) {
            // Cues that begin and end in the current update window get an enter event only if they are not active.
            if (!cue.isActive) {
                cueEvents.add(CueEvent.EnterEvent(cue))
            }
            cueEvents.add(CueEvent.ExitEvent(cue))
        }
        for (cue in exitCues) {
            if (cue.isActive) {
                cueEvents.add(CueEvent.ExitEvent(cue))
            }
        }
        for (cue in currentCues) {
            if (!cue.isActive) {
                cueEvents.add(CueEvent.EnterEvent(cue))
            }
        }

        // Events are dispatched in the comparator's order, not in collection order, so enters and
        // exits from several tracks interleave consistently.
        cueEvents.sortWith(CueEvent.comparator)
        for (event in cueEvents) {
            event.dispatch()
            val cueTrack = event.cue.track
            if (cueTrack != null) {
                updatedTracks.add(cueTrack)
            }
        }
        // Tracks need to be dispatched after cue updates using stable ordering.
        updatedTracks.sortedWith( compareBy(TextTrackImpl::uid)).forEach { track ->
            track.cueChange()
        }

        // Set the new previous time.

        this.lastUpdateTime = currentTime;
        this.lastCurrentCues.clear()
        this.lastCurrentCues.addAll(currentCues)
        // The smallest change time over all enabled tracks; INFINITE when no track reports a later
        // change, which keeps the loop idle until a cue or player event resets it.
        this.nextChangeTime.value = nextChangeTime
    }

    /**
     * Starts the time marches on loop if it is not running yet.
     */
    private fun scheduleTimeMarchesOn() {
        val enabledTracks = this.enabledTracks

        // The loop is not started before the first play event or without an enabled track.
        if (enabledTracks.isEmpty() || !hasStarted) {
            return
        }

        // At most one loop runs at a time; a finished or cancelled job is replaced.
        if (timeMarchesOnJob?.isActive != true) {
            timeMarchesOnJob = scope.launch {
                timeMarchesOnLoop()
            }
        }
    }

    /**
     * Re-evaluates the cues on each frame once the next change time has been reached.
     */
    private suspend fun timeMarchesOnLoop() {
        // The loop suspends once per frame and evaluates only when the change time is ZERO or has
        // been reached by the playhead.
        coroutineScope {
            while (isActive) {
                nextFrame()
                val changeTime = nextChangeTime.value
                if (changeTime == ZERO || player.currentTime.seconds >= changeTime) {
                    timeMarchesOn()
                }
            }
        }
    }
}
