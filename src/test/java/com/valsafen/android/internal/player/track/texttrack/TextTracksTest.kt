/*
 * Checks that TextTrackManager turns playhead movement into enter and exit events and active cues
 * on a subtitle track, and that SHOWING cues reach the SubtitleView of a ValsaFenView in the
 * merged text style. The manager sees only a dynamic proxy of ContentPlayer: it reads the playhead
 * from the `time` field, is never seeking or paused, and its addEventListener calls are captured
 * so a test can fire PLAY itself. Each test adds the track to the manager, adds the parsed WebVTT
 * cues, sets a mode, fires PLAY and then calls moveTo, which writes `time` before calling
 * timeMarchesOn. ModeAdapter sends every mode change back to the track through change().
 */
package com.valsafen.android.internal.player.track.texttrack

import android.app.Activity
import android.graphics.Color
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.webvtt.WebvttParser
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.event.player.PlayEventImpl
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.cue.MediaTextCue
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackListImpl
import com.valsafen.android.internal.subtitles.ui.SubtitleView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.Date

private const val VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nfirst\n\n00:00:02.000 --> 00:00:03.000\nsecond\n"

@RunWith(RobolectricTestRunner::class)
class TextTracksTest {
    /**
     * Playhead in seconds that the proxy returns for getCurrentTime; only moveTo changes it.
     */
    private var time = 0.0
    /**
     * Keyed by the string form of the event type, so a second registration for the same type
     * replaces the first and only the latest listener can be fired.
     */
    private val playerListeners = mutableMapOf<String, EventListener<Any>>()

    /** The engine player as TextTrackManager sees it: a playhead and its events. */
    @Suppress("UNCHECKED_CAST")
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ContentPlayer::class.java)) { _, m, args ->
        when (m.name) {
            "getCurrentTime" -> time
            "isSeeking", "isPaused" -> false
            "addEventListener" -> { playerListeners["${args[0]}"] = args[1] as EventListener<Any>; null }
            else -> null
        }
    } as ContentPlayer

    /**
     * Holds the track's mode and calls track.change() on every set, so `track` must be assigned
     * before the first set or the lateinit read throws; subtitleTrack does this at creation.
     */
    private class ModeAdapter : TextTrackImpl.Adapter {
        lateinit var track: TextTrackImpl
        override var mode = TextTrackMode.DISABLED
            set(value) { field = value; track.change() }
    }

    /** The WebVTT cues, each from its first to its last segment. */
    private fun webvttCues(): List<MediaTextCue> {
        // linkedMapOf keeps first-seen order, so the cues come out as "first" and then "second",
        // matching the order of the events the tests expect.
        val spans = linkedMapOf<String, Pair<Long, Long>>()
        // With allCues, the parser reports each time segment and the cues shown in it. For the two
        // cues here the segments are 1–2 s {first}, 2–3 s {first, second} and 3–4 s {first}.
        WebvttParser().parse(VTT.toByteArray(), SubtitleParser.OutputOptions.allCues()) { c ->
            c.cues.forEach { cue ->
                val old = spans[cue.text.toString()]
                // Keeps the earliest start and takes each later segment's end, so "first" spans
                // 1_000_000 to 4_000_000 µs and "second" spans 2_000_000 to 3_000_000 µs.
                spans[cue.text.toString()] = (old?.first ?: c.startTimeUs) to c.endTimeUs
            }
        }
        // Microseconds divided by 1e6 give seconds, for example 4_000_000 / 1e6 = 4.0. The text is
        // passed as the first argument, and the event listeners read it back as cue.id.
        return spans.map { (text, span) ->
            MediaTextCue(text, startTime = span.first / 1e6, endTime = span.second / 1e6, cue = Cue.Builder().setText(text).build())
        }
    }

    private fun subtitleTrack(): TextTrackImpl {
        val adapter = ModeAdapter()
        // `also` sets adapter.track before the track is returned, so no mode change can reach the
        // adapter while the field is still unset.
        return TextTrackImpl(kind = TextTrackKind.SUBTITLES.type, adapter = adapter).also { adapter.track = it }
    }

    /**
     * Moves the playhead and then runs one update pass, so the manager reads the new time.
     */
    private fun moveTo(seconds: Double, manager: TextTrackManager) {
        time = seconds
        manager.timeMarchesOn()
    }

    @Test
    fun overlappingCuesEnterAndExitAsPlaybackTimeMoves() {
        val manager = TextTrackManager(player)
        val track = subtitleTrack()
        val events = mutableListOf<String>()
        // Each listener records the cue id, so the list shows the order of the events across both
        // event types.
        track.addEventListener(TextTrackEventTypes.ENTERCUE) { events += "enter ${it.cue.id}" }
        track.addEventListener(TextTrackEventTypes.EXITCUE) { events += "exit ${it.cue.id}" }
        manager.addTrack(track)
        webvttCues().forEach(track::addCue)
        // The mode is set after the cues are added and before PLAY is fired.
        track.mode = TextTrackMode.HIDDEN
        // Fires the PLAY listener that the manager registered on the proxy; `!!` fails the test if
        // the manager never registered for PLAY.
        playerListeners["${PlayerEventTypes.PLAY}"]!!.handleEvent(PlayEventImpl(Date(), 0.0))
        // At 1.5 s only "first" (1–4 s) has started, so only its enter event fires.
        moveTo(1.5, manager)
        moveTo(2.5, manager)
        // At 2.5 s both cues are within their spans, 1–4 s and 2–3 s.
        assertEquals(2, track.activeCues.length())
        // 3.5 s is past the 3.0 end of "second", so it exits; 5.0 s is past 4.0, so "first" exits.
        moveTo(3.5, manager)
        moveTo(5.0, manager)
        assertEquals(listOf("enter first", "enter second", "exit second", "exit first"), events)
        assertEquals(0, track.activeCues.length())
    }

    @Test
    fun showingCuesReachTheSubtitleViewInTheMergedStyle() {
        // The subtitle view, its style and its controller as a ValsaFenView in an activity makes them.
        val valsafenView = ValsaFenView(Robolectric.buildActivity(Activity::class.java).setup().get(), ValsaFenConfig.Builder().useSystemCaptionStyle(true).build())
        // single() fails the test unless the view has exactly one SubtitleView child.
        val view = valsafenView.children.filterIsInstance<SubtitleView>().single()
        val style = valsafenView.player.textTrackStyle
        val manager = TextTrackManager(player)
        val track = subtitleTrack()
        (valsafenView.player.textTracks as TextTrackListImpl).addTrack(track)
        manager.addTrack(track)
        webvttCues().forEach(track::addCue)
        track.mode = TextTrackMode.SHOWING
        style.fontColor = Color.YELLOW
        // 400 is set, but the check below expects the style to hold 300 after the merge.
        style.fontSize = 400
        playerListeners["${PlayerEventTypes.PLAY}"]!!.handleEvent(PlayEventImpl(Date(), 0.0))
        moveTo(2.5, manager)
        val text = view.getChildAt(0) as TextView
        // At 2.5 s both cues are shown in one TextView, joined by a newline in cue order.
        assertEquals("first\nsecond", text.text.toString())
        assertEquals(Color.YELLOW, text.currentTextColor)
        assertEquals(300, style.fontSize)
        moveTo(3.5, manager)
        // At 3.5 s "second" has ended, so only "first" remains.
        assertEquals("first", text.text.toString())
        track.mode = TextTrackMode.DISABLED
        // Disabling the track clears the cues of the view without moving the playhead.
        assertEquals(emptyList<Cue>(), view.cues)
        // Releases the view after the test.
        valsafenView.onDestroy()
    }
}
