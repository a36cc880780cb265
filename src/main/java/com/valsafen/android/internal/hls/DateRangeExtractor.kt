/*
 * Turns the #EXT-X-DATERANGE tags of an HLS media playlist into date-range cues on a single
 * metadata text track. The track is created on the first new cue and registered with both the
 * track list and the cue manager. Each extract call walks every tag in the playlist: a tag whose
 * ID already has a cue updates that cue, and any other tag becomes a new cue timed in seconds
 * relative to the window. END-ON-NEXT cues with no later cue of their CLASS wait in a per-class
 * pending map until one arrives. reset drops the track and the pending state, so the next
 * extraction starts a fresh track.
 */
package com.valsafen.android.internal.hls

import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist

import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.track.TrackUids
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.TextTrackManager
import com.valsafen.android.internal.player.track.texttrack.cue.DateRangeCueImpl
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.util.Logger2

import java.util.Date

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

internal class DateRangeExtractor(
    private val textTrackList: TextTrackListImpl,
    private val textTrackCueUpdater: TextTrackManager
) {
    /**
     * Null until the first new cue is built; reset sets it back to null.
     */
    var track: TextTrackImpl? = null
        private set
    /**
     * Shared with the track through TextTrackModeAdapter, and set back to HIDDEN whenever a new
     * track is created.
     */
    var mode = TextTrackMode.HIDDEN

    // Cues from #EXT-X-DATERANGE tags waiting for their end-on-next cues to resolve their end-time.
    // Key is the cue class (cue.attributeClass).
    private val pendingEndOnNextCues: MutableMap<String, DateRangeCueImpl> = mutableMapOf()

    /**
     * Does nothing when the window's manifest is not an HlsManifest. The window's wall-clock start
     * is passed so tag dates can be turned into positions.
     */
    fun extract(window: Timeline.Window, windowAbsolutePositionMs: Long) {
        val hlsManifest = window.manifest as? HlsManifest ?: return
        extract(hlsManifest.mediaPlaylist, windowAbsolutePositionMs, window.windowStartTimeMs)
    }

    /**
     * Unregisters the track from the list and the manager before emptying its cue lists, then
     * forgets it so the next new tag builds another track.
     */
    fun reset() {
        pendingEndOnNextCues.clear()
        track?.let {
            textTrackList.removeTrack(it)
            textTrackCueUpdater.removeTrack(it)
            it.cues.clear()
            it.activeCues.clear()
            track = null
        }
    }

    /**
     * A refreshed playlist repeats tags already seen, so cues are matched by ID and merged instead
     * of added twice. A tag that fails to parse (no ID or START-DATE, bad date or hex) is logged
     * and skipped, and the loop continues.
     */
    fun extract(hlsMediaPlaylist: HlsMediaPlaylist, windowAbsolutePositionMs: Long, windowStartTimeMs: Long) {
        for (tagString in hlsMediaPlaylist.tags) {
            if (tagString.startsWith(EXT_X_DATERANGE)) {
                val tag: DateRangeTag = try {
                    parseDateRangeTag(tagString.removePrefix(EXT_X_DATERANGE))
                } catch (ex: Exception) {
                    if (Logger2.isTagEnabled(TAG)) {
                        val message = "Skipping invalid #EXT-X-DATERANGE tag: $ex"
                        Log.d(TAG, message)
                        Logger2.dispatchLog(Log.DEBUG, TAG, message)
                    }
                    continue
                }

                // With no track yet there is no existing cue, so the tag goes down the new-cue
                // branch.
                val existingCue = track?.cues?.getCueById(tag.id) as DateRangeCueImpl?
                if (existingCue != null) {
                    val originalEndTimeSeconds = computeCueTimes(tag.startDate, tag.endDate, tag.duration, windowAbsolutePositionMs, windowStartTimeMs).second
                    // A finite end already on the cue is kept, and only an open (infinite) end
                    // takes the newly computed one. For example, with START-DATE at the window
                    // start, a window position of 10000 ms and DURATION=30, an open end becomes
                    // 40.0 s.
                    val endTimeSeconds = existingCue.endTime.takeIf { it.isFinite() } ?: originalEndTimeSeconds
                    // An attribute missing from this copy of the tag keeps the cue's earlier value
                    // rather than clearing it.
                    val endDate = tag.endDate ?: existingCue.endDate
                    val duration = tag.duration ?: existingCue.duration
                    val plannedDuration = tag.plannedDuration ?: existingCue.plannedDuration
                    existingCue.update(
                        endTime = endTimeSeconds,
                        endDate = endDate,
                        duration = duration,
                        plannedDuration = plannedDuration,
                    )
                    // Runs after the update, so an END-DATE that has just arrived stops this cue
                    // from being treated as pending.
                    resolvePendingEndOnNext(existingCue, windowAbsolutePositionMs, windowStartTimeMs)
                } else {
                    val (startTimeSeconds, endTimeSeconds) = computeCueTimes(tag.startDate, tag.endDate, tag.duration, windowAbsolutePositionMs, windowStartTimeMs)

                    val cue = DateRangeCueImpl(
                        tag.id,
                        TrackUids.nextCueUid(),
                        startTimeSeconds,
                        endTimeSeconds,
                        tag.attributeClass,
                        tag.startDate,
                        tag.endDate,
                        tag.duration,
                        tag.plannedDuration,
                        tag.endOnNext,
                        tag.scte35Cmd,
                        tag.scte35Out,
                        tag.scte35In,
                        tag.customAttributes,
                    )
                    // Runs before the cue joins the track, so the search for a later cue of the
                    // same class cannot match this cue.
                    resolvePendingEndOnNext(cue, windowAbsolutePositionMs, windowStartTimeMs)

                    val localTrack = track ?: run {
                        // A new date-range track starts hidden.
                        mode = TextTrackMode.HIDDEN
                        TextTrackImpl(
                            null,
                            0,
                            null,
                            null,
                            TextTrackKind.METADATA.type,
                            null,
                            TextTrackReadyState.LOADED,
                            TextTrackType.DATERANGE,
                            null,
                            false,
                            adapter = TextTrackModeAdapter(this),
                        ).also {
                            // Stored before registration so the field is set once the list and
                            // manager know the track.
                            track = it
                            textTrackList.addTrack(it)
                            textTrackCueUpdater.addTrack(it)
                        }
                    }

                    localTrack.addCue(cue)
                }
            }
        }
    }

    /**
     * Step 1 ends the class's pending cue with this cue's start. Step 2 either ends this cue at a
     * later cue already on the track or makes it the class's pending cue. A cue without CLASS
     * takes part in neither step.
     */
    private fun resolvePendingEndOnNext(cue: DateRangeCueImpl, windowAbsolutePositionMs: Long, windowStartTimeMs: Long) {
        // Step 1: if there is a pending endOnNext cue for this cue's class, resolve it with this
        // one's start-date then clear it from the list of pending cues.
        cue.attributeClass?.let { attributeClass ->

            var pendingCue = pendingEndOnNextCues[attributeClass]
            if (pendingCue != null) {
                // a pending cue without the flag or with an endDate is dropped
                if (!pendingCue.isEndOnNext || pendingCue.endDate != null) {
                    pendingEndOnNextCues.remove(attributeClass)
                    pendingCue = null
                } else if (pendingCue.id != cue.id && pendingCue.startDate < cue.startDate) {
                    // make sure they're not the same tag, and that the cue that resolves
                    // an endOnNext cue starts later than it.

                    // End the pending cue at this cue's start-date
                    val endTimeSeconds = computeCueTimes(pendingCue.startDate, cue.startDate, pendingCue.duration, windowAbsolutePositionMs, windowStartTimeMs).second
                    // For example, a pending cue starting at 12:00:00 and this cue starting at
                    // 12:00:30 give the pending cue END-DATE 12:00:30 and an end 30 s after its
                    // start time.
                    pendingCue.update(endTime = endTimeSeconds, endDate = cue.startDate)

                    // Now we resolved the pending cue, there are no pending cues of the same class
                    pendingEndOnNextCues.remove(attributeClass)
                    // Clearing the local lets step 2 register this cue as the class's new pending
                    // cue.
                    pendingCue = null
                }
            }

            // Step 2: if this cue is an endOnNext cue, check if a cue of the same class already
            // exists after this cue.
            if (cue.isEndOnNext && cue.endDate == null && cue.id != pendingCue?.id) {
                // If there is no next cue of the same class then add this as a pending cue.
                val nextCue = track?.cues?.asList()?.find { (it as DateRangeCueImpl).attributeClass == attributeClass
                        && it.id != cue.id
                        && it.startDate > cue.startDate } as DateRangeCueImpl?

                if (nextCue != null) {
                    // Uses the first cue, in the track's list order, that has the same class,
                    // another ID and a later start.
                    val endTimeSeconds = computeCueTimes(cue.startDate, nextCue.startDate, cue.duration, windowAbsolutePositionMs, windowStartTimeMs).second
                    cue.update(endTime = endTimeSeconds, endDate = nextCue.startDate)
                } else {
                    // There are no pending cues with this class, so this must be the only pending cue.
                    check(pendingCue == null)
                    // The map holds at most one pending cue per class.
                    pendingEndOnNextCues[attributeClass] = cue
                }

            }
        }
        // else can't properly resolve the end of an endOnNext cue and can't set it as pending
    }

    companion object {
        private const val TAG = "THEO_Media3"

        /**
         * ATTRIBUTE_REGEX yields key, unquoted value and quoted value, and the unused form is
         * empty. ID, CLASS and the dates are read only from the quoted form, and the numbers, flag
         * and hex payloads only from the unquoted form. A repeated key keeps its last value. A bad
         * number becomes null, END-ON-NEXT is true only for exactly YES, and unknown keys without
         * an X- prefix are ignored.
         */
        private fun parseDateRangeTag(tagString: String): DateRangeTag {
            var id: String? = null
            var clazz: String? = null
            var startDate: Date? = null
            var endDate: Date? = null
            var duration: Double? = null
            var plannedDuration: Double? = null
            var endOnNext = false
            var scte35Cmd: ByteArray? = null
            var scte35Out: ByteArray? = null
            var scte35In: ByteArray? = null
            val customData: MutableMap<String, Any> = mutableMapOf()
            ATTRIBUTE_REGEX.findAll(tagString)
                .map { it.groupValues }
                .forEach { (_, key, value, quotedValue) ->
                    when (key) {
                        "ID" -> id = quotedValue
                        "CLASS" -> clazz = quotedValue
                        "START-DATE" -> startDate = Date(Util.parseXsDateTime(quotedValue))
                        "END-DATE" -> endDate = Date(Util.parseXsDateTime(quotedValue))
                        "DURATION" -> duration = value.toDoubleOrNull()
                        "PLANNED-DURATION" -> plannedDuration = value.toDoubleOrNull()
                        "END-ON-NEXT" -> endOnNext = value == "YES"
                        "SCTE35-CMD" -> scte35Cmd = parseHexString(value)
                        "SCTE35-OUT" -> scte35Out = parseHexString(value)
                        "SCTE35-IN" -> scte35In = parseHexString(value)
                        else -> if (key.startsWith("X-")) {
                            // The key keeps its X- prefix.
                            customData[key] = parseCustomAttributeValue(value, quotedValue)
                        }
                    }
                }
            // Throws IllegalStateException, which extract catches to skip the tag. The repeated
            // checkNotNull below is needed because locals assigned inside a lambda are not
            // smart-cast.
            checkNotNull(id) { "#EXT-X-DATERANGE must have ID attribute" }
            checkNotNull(startDate) { "#EXT-X-DATERANGE must have START-DATE attribute" }
            return DateRangeTag(
                checkNotNull(id),
                clazz,
                checkNotNull(startDate),
                endDate,
                duration,
                plannedDuration,
                endOnNext,
                scte35Cmd,
                scte35Out,
                scte35In,
                DateRangeCueImpl.MapCustomAttributes(customData),
            )
        }

        /**
         * The end comes from END-DATE if present, otherwise from START-DATE plus DURATION,
         * otherwise it stays open. Each wall-clock time becomes a position by subtracting the
         * window start and adding the window's absolute position. For example, a start 5000 ms
         * after the window start with a position of 2000 ms gives 7.0 s.
         */
        private fun computeCueTimes(startDate: Date, endDate: Date?, duration: Double?, windowAbsolutePositionMs: Long, windowStartTimeMs: Long): Pair<Double, Double> {
            val startDate = startDate.time
            val endDateMs = endDate?.time
                ?: duration?.seconds?.inWholeMilliseconds?.let { startDate + it }
                ?: C.TIME_UNSET
            val startTimeSeconds = (startDate - windowStartTimeMs + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            val endTimeSeconds = if (endDateMs != C.TIME_UNSET) {
                (endDateMs - windowStartTimeMs + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            } else {
                // An open end is Double.POSITIVE_INFINITY, which the update path in extract
                // replaces later.
                Double.POSITIVE_INFINITY
            }
            return startTimeSeconds to endTimeSeconds
        }
    }
}
