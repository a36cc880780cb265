package com.valsafen.android.internal.ads.ima

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.DurationChangeEvent
import com.valsafen.android.api.event.player.EndedEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.TimeUpdateEvent
import com.valsafen.android.internal.player.ContentPlayer
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

/**
 * A cue point manager for ads. It will listen to time update events on a [ContentPlayer]
 * and fire [CuePointCallback.onCuePointReached] on every supplied cue point.
 */
internal class AdScheduler(player: ContentPlayer, private val callback: CuePointCallback) {

    /**
     * The [ContentPlayer] of the scheduler. When it is replaced while the scheduler is
     * listening on the previous player, the scheduler removes itself as a listener from
     * the previous player and adds itself as a listener to the new player.
     */
    var player: ContentPlayer = player
        set(value) {
            // Captured before removeListeners(), which clears listening, so the new player is only
            // subscribed when the old one was.
            val wasListening = listening
            if (wasListening) {
                removeListeners()
            }
            field = value
            // After removeListeners() listening is false here, so this holds whenever wasListening
            // is true.
            if (wasListening && !listening) {
                value.addEventListener(PlayerEventTypes.TIMEUPDATE, timeUpdateListener)
                this.player.addEventListener(PlayerEventTypes.ENDED, endedListener)
                durationListener?.let {
                    this.player.addEventListener(PlayerEventTypes.DURATIONCHANGE, it)
                }
                listening = true
            }
        }

    // Checks the paused state of the current player.
    private val timeUpdateListener = EventListener<TimeUpdateEvent> { event ->
        if (!this.player.isPaused) {
            // Cue points are searched from the previous currentTime before it is advanced, so a
            // jump forward fires the last cue point passed over.
            fireCuePoints(event.currentTime)
            currentTime = event.currentTime
        }
    }

    /**
     * At the end of playback every remaining cue point from currentTime onward is in range,
     * including those at positive infinity.
     */
    private val endedListener = EventListener<EndedEvent> {
        fireCuePoints(Double.POSITIVE_INFINITY)
    }

    /**
     * Set only while a NaN offset waits for the duration to be known; re-added when the player is
     * replaced.
     */
    private var durationListener: EventListener<DurationChangeEvent>? = null

    /**
     * Current time in the timeline, at where the cue point search starts.
     */
    var currentTime = 0.0

    /**
     * Sorted by offset so the range between the last seen time and the new time can be searched;
     * each offset keeps all ad sources scheduled there.
     */
    private val cuePoints = TreeMap<Double, CopyOnWriteArrayList<String>>()

    private var listening = false

    /**
     * Removes its listeners from the player if they were added previously.
     */
    fun removeListeners() {
        if (!listening) {
            return
        }
        player.removeEventListener(PlayerEventTypes.TIMEUPDATE, timeUpdateListener)
        player.removeEventListener(PlayerEventTypes.ENDED, endedListener)
        // The pending duration listener belongs to the same subscription and is dropped with the
        // others.
        durationListener?.let {        
            player.removeEventListener(PlayerEventTypes.DURATIONCHANGE, it)
        }
        listening = false
    }

    /**
     * Cleans up and removes all added cue points.
     */
    fun reset() {
        removeListeners()
        cuePoints.clear()
        currentTime = 0.0
        // A pending NaN-offset ad is abandoned, so its cue point is never added.
        durationListener = null
    }

    /**
     * Schedules an ad to be played at some time offset in the timeline.
     * @param timeOffset Possible values: NaN, 0, positive infinity, time offset in seconds.
     * @param adSource The URL of the ad or its source code as a string.
     * @param timeOffsetText The offset as the ad description gives it, parsed again once the
     * duration is known when [timeOffset] is NaN (a percentage before the duration is known).
     */
    fun scheduleAd(timeOffset: Double, adSource: String, timeOffsetText: String? = null) {
        // The first cue point starts the search at the player's present time, so offsets already
        // passed do not fire.
        if (cuePoints.isEmpty()) {
            currentTime = player.currentTime
            if (!listening) {
                player.addEventListener(PlayerEventTypes.TIMEUPDATE, timeUpdateListener)
                player.addEventListener(PlayerEventTypes.ENDED, endedListener)
                durationListener?.let {        
                    player.addEventListener(PlayerEventTypes.DURATIONCHANGE, it)
                }
                listening = true
            }
        }
        // NaN defers the cue point until the first duration change, then adds it at the offset
        // parsed again against the known duration.
        if (timeOffset.isNaN()) {
            // An earlier deferred ad is carried by the new listener, so only one stays registered.
            val previous = this.durationListener
            val durationListener = object: EventListener<DurationChangeEvent> {
                override fun handleEvent(event: DurationChangeEvent) {
                    // One-shot: the listener removes itself so a later duration change does not
                    // add the ad again.
                    player.removeEventListener(PlayerEventTypes.DURATIONCHANGE, this)
                    this@AdScheduler.durationListener = null
                    previous?.handleEvent(event)
                    addCuePoint(timeOffsetText?.let { parseTimeOffset(it) } ?: timeOffset, adSource)
                }
            }
            previous?.let { player.removeEventListener(PlayerEventTypes.DURATIONCHANGE, it) }
            player.addEventListener(PlayerEventTypes.DURATIONCHANGE, durationListener)
            this@AdScheduler.durationListener = durationListener
        } else {
            addCuePoint(timeOffset, adSource)
        }
    }

    /**
     * Adds the ad source to the cue point at the given time offset.
     */
    private fun addCuePoint(timeOffset: Double, adSource: String) {
        // Duplicate offsets share one list, so all their ad sources fire together.
        cuePoints.getOrPut(timeOffset) { CopyOnWriteArrayList() }.add(adSource)
    }


    /**
     * Finds the last cue point between [currentTime] and [time], removes it and fires
     * [CuePointCallback.onCuePointReached] for each of its ad sources.
     */
    internal fun fireCuePoints(time: Double): Boolean {
        // Seeking backwards fires nothing and does not move currentTime.
        if (time < currentTime) {
            return false
        }
        // Both bounds inclusive; only the latest cue point in the range fires, earlier ones in the
        // range stay in the map.
        val lastEntry = cuePoints.subMap(currentTime, true, time, true).lastEntry() ?: return false
        cuePoints.remove(lastEntry.key)
        // Listeners stay only while cue points or a deferred ad remain; the next scheduleAd re-adds
        // them.
        if (cuePoints.isEmpty() && durationListener == null) {
            removeListeners()
        }
        // Fired after removal and unsubscription, so a callback that schedules new ads starts from
        // a clean state.
        lastEntry.value.forEach { callback.onCuePointReached(it, lastEntry.key) }
        return true
    }

    /**
     * A callback interface for receiving cue point events.
     */
    interface CuePointCallback {
        /**
         * Fired exactly once at an occurrence of a cue point in the [ContentPlayer]'s timeline.
         * @param adSource Source URI of an advert.
         * @param timeOffset Time in seconds, by the [ContentPlayer]'s timeline, at which the
         * advert should be shown.
         */
        fun onCuePointReached(adSource: String, timeOffset: Double)
    }

    /**
     * Parses a given timeOffset into seconds.
     */
    fun parseTimeOffset(timeOffset: String?): Double {
        // Null or empty means the start of the content.
        if (timeOffset.isNullOrEmpty()) {
            return 0.0
        }
        return when (timeOffset) {
            "start", "0", "0%", "00:00:00", "00:00:00.000", "0:0:0" -> 0.0
            "100%", "end" -> Double.POSITIVE_INFINITY
            else -> {
                // Only 0 to 100 whole percent matches; e.g. "25%" with a 600 s duration gives
                // 150.0.
                if (PERCENT_PATTERN.matcher(timeOffset).matches()) {
                    val percent = timeOffset.substring(0, timeOffset.length - 1).toDouble()
                    return percent / 100 * player.duration
                }
                // e.g. "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds; more than three parts
                // gives 0.0.
                val parts = timeOffset.split(Regex(":"))
                var seconds = 0.0
                var minutes = 0.0
                var hours = 0.0
                when (parts.count()) {
                    3 -> {
                        hours = parts[0].toDouble()
                        minutes = parts[1].toDouble()
                        seconds = parts[2].toDouble()
                    }
                    2 -> {
                        minutes = parts[0].toDouble()
                        seconds =  parts[1].toDouble()
                    }
                    1 -> seconds =  parts[0].toDouble()
                    else -> return 0.0
                }
                (hours * 3600 + minutes * 60 + seconds)
            }
        }
    }

    companion object {
        private val PERCENT_PATTERN = Pattern.compile("^((100)|(\\d{1,2}))%$")
    }
}
