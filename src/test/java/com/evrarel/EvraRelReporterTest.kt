/*
 * Drives the in-app bug reporter end to end under Robolectric. A real MainActivity is built, the
 * native module is taken from the React context, and the Compose reporter is found as the last
 * child of the content view. Tests interact through semantics actions and synthetic touch events,
 * with idle() pumping the main looper and forcing Compose layout between steps. Reports are
 * received by a local IngestServer whose URL the test publishes through the evrarel.ingest.url
 * system property. The promise outcome is kept in answer, and stop() undoes the setup after every
 * test.
 */
package com.evrarel

import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.evrarel.protocol.generated.Tree
import com.evrarel.rn.EvraRelModule
import com.evrarel.ui.annotation.AnnotationExporter
import com.evrarel.ui.annotation.PenStroke
import com.evrarel.ui.annotation.RectRecord
import com.evrobex.apps.MainActivity
import com.evrobex.apps.MainApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.standin.StandInReactContext
import ingest.IngestServer
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvraRelReporterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val module = ((activity.application as MainApplication).reactHost.currentReactContext as StandInReactContext)
        .getNativeModule(EvraRelModule::class.java)!!
    /**
     * The property is set when the test instance is built, so every report from this class goes to
     * this server until stop() clears it.
     */
    private val ingest = IngestServer().also { System.setProperty("evrarel.ingest.url", it.url) }
    /**
     * Holds the first argument passed to either the resolve or the reject callback of
     * openReporter; answer() waits for it to become non-null.
     */
    private var answer: Any? = null

    @After
    fun stop() {
        EvraRel.kill()
        ingest.close()
        // A system property lives for the whole JVM, so clearing it keeps a later test from using
        // a URL whose server is already closed.
        System.clearProperty("evrarel.ingest.url")
    }

    /** Runs the main looper; Compose lays out on draw, which Robolectric's window doesn't do, so the test asks for it. */
    private fun idle() {
        // Two passes, so that work posted by the first layout also runs and is laid out in turn;
        // each pass advances the looper by 250 ms.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            (reporter()?.getChildAt(0) as? RootForTest)?.measureAndLayoutForTest()
        }
    }

    /** JavaScript's openReporter(), after configure() and an extra. */
    private fun open() {
        module.configure(JavaOnlyMap.of("apiKey", "key-ui"))
        module.setExtra("player=hls")
        // Resolve and reject both store their first argument, so a test gets the result map
        // whichever way the module settles.
        module.openReporter(PromiseImpl({ answer = it[0] }, { answer = it[0] }))
        // The reporter view appears only after the looper runs, so later find() calls would
        // otherwise search an empty tree.
        until { reporter() != null }
    }

    /** Runs the main looper until [done] (background work posts back to it). */
    private fun until(done: () -> Boolean) {
        // This is a 10 s wall-clock limit; on timeout the loop just stops and the caller's next
        // step fails instead of this method.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
    }

    /**
     * Only the last child of the content frame counts, so the result is null once the reporter is
     * removed or when some other view sits on top; the first test relies on this.
     */
    private fun reporter(): ComposeView? = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as? ComposeView }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first with the parent before its children, so first { } in find() returns the
        // outermost match.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all((reporter()!!.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * Matches a label against a node's text or its content description. first throws
     * NoSuchElementException when nothing matches, which is how a bare find() asserts that
     * something is present.
     */
    private fun find(label: String): SemanticsNode = nodes().first { n ->
        label in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } ||
            label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun click(label: String) {
        // Calls the click action directly, so no hit testing takes place; !! fails if the node has
        // no click action.
        find(label).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(label: String, text: String) {
        find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /**
     * Waits up to 10 s and then casts; if nothing arrived, the cast of null throws.
     */
    private fun answer(): ReadableMap {
        until { answer != null }
        return answer as ReadableMap
    }

    /** A finger on the annotator's canvas, through [at] (fractions of the screenshot frame). */
    private fun drag(vararg at: Pair<Float, Float>) {
        // The bounds are in root coordinates and the events go to the root view, so both use the
        // same frame.
        val frame = find("Captured screenshot").boundsInRoot
        val view = reporter()!!.getChildAt(0)
        val start = SystemClock.uptimeMillis()
        // Turns fractions into pixels: with frame left 0 and width 200, x 0.5 becomes 100.
        val points = at.map { (x, y) -> frame.left + x * frame.width to frame.top + y * frame.height }
        // Every event shares the down time start, and each step adds 10 ms of event time.
        fun send(action: Int, p: Pair<Float, Float>, step: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10L * step, action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points.first(), 0)
        var step = 0
        // Each segment gets ten interpolated moves. From (0.2, 0.2) to (0.5, 0.3), the first move
        // is at x 0.23 and the tenth lands on the end. A single point has no pairs, so drag(p)
        // sends only down and up, which is a tap.
        for ((a, b) in points.zipWithNext()) for (i in 1..10) {
            send(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / 10 to a.second + (b.second - a.second) * i / 10, ++step)
        }
        send(MotionEvent.ACTION_UP, points.last(), ++step)
        idle()
    }

    @Test
    fun openShowsTheReporterOverTheActivityAndCancelAfterTheDiscardPromptGivesCancelled() {
        open()
        find("Send report")
        click("Cancel")
        click("Discard")
        val cancelled = answer()
        assertEquals("cancelled" to "user_cancelled", cancelled.getString("status") to cancelled.getString("reason"))
        assertEquals(null, reporter())
    }

    @Test
    fun theFormRefusesABlankTitleAndSendsTheReportWithWhatItIncludes() {
        open()
        // Each find throws if its label is missing, so this checks that the form shows every one
        // of these controls.
        listOf("UI Tree", "Console", "Network", "Extra", "Annotate screenshot, double-tap to open editor").forEach { find(it) }
        click("Send report")
        find("Title is required")
        // Submitting with a blank title leaves the ingest queue empty, so the check happens before
        // any upload.
        assertTrue(ingest.reports.isEmpty())
        type("Title", "Playback stalls")
        type("Description", "After a seek")
        // Clicking Network toggles it off; the null network in the payload below confirms the
        // toggle.
        click("Network")
        click("Send report")
        val sent = answer()
        val report = ingest.reports.poll(5, SECONDS)
        assertEquals("submitted" to report.envelope.reportID, sent.getString("status") to sent.getString("reportId"))
        assertEquals("Playback stalls", report.parts["title"]!!.decodeToString())
        assertEquals("After a seek", report.parts["description"]!!.decodeToString())
        assertEquals("player=hls", report.envelope.payload.extra)
        assertNull(report.envelope.payload.network)
        assertNotNull(report.envelope.payload.uiTree)
    }

    @Test
    fun theAnnotatorDrawsBlursUndoesAndSelectsAndTheSelectedNodeIsSentWithTheReport() {
        open()
        click("Annotate screenshot, double-tap to open editor")
        fun undoable() = SemanticsProperties.Disabled !in find("\u21B6").config
        assertFalse(undoable())
        drag(0.2f to 0.2f, 0.5f to 0.3f)
        assertTrue(undoable())
        click("\u25AD")
        drag(0.6f to 0.6f, 0.9f to 0.9f)
        click("\u21B6")
        assertTrue(SemanticsProperties.Disabled !in find("\u21B7").config)
        click("\u21B7")
        click("\u2299")
        // A one-point drag is a tap; the reportTarget assertion at the end shows that it selected
        // a UI tree node.
        drag(0.5f to 0.5f)
        click("Done")
        // Done closes the editor asynchronously, so the test waits until no node shows the
        // editor's header before typing.
        until { nodes().none { "EDIT SCREENSHOT" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
        type("Title", "Marked")
        click("Send report")
        assertEquals("submitted", answer().getString("status"))
        val report = ingest.reports.poll(5, SECONDS)
        assertEquals(Tree.UITree, report.envelope.payload.reportTarget!!.single().tree)
    }

    @Test
    fun doneRendersTheMarksOntoACopyAndLeavesTheScreenshotAsItWas() {
        // A blank 100 x 80 bitmap; its shadow description later shows whether export drew on it.
        val shot = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)
        val baked = AnnotationExporter.export(
            shot,
            listOf(PenStroke(listOf(10f, 50f), listOf(10f, 40f), 0xFFD32F2F, 5f)),
            listOf(RectRecord(0f, 0f, 40f, 40f)),
            emptyList(),
        )
        // The source's description still names only the bitmap, which shows the marks went onto
        // another bitmap.
        assertEquals("Bitmap (100 x 80)", shadowOf(shot).description)
        val drawn = shadowOf(baked).description
        // Robolectric's shadow bitmap records drawing as text, so the rectangle and the line's end
        // show up as substrings; on failure, the whole description is the assertion message.
        assertTrue(drawn, "width 40 and height 40 scaled to 3 x 3" in drawn && "Point(50.0,40.0,LINE_TO)" in drawn)
    }
}
