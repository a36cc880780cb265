/*
 * Robolectric tests for the bug-report SDK behind the React Native module: configuring and killing
 * it, pending extra data and React trees, masking sensitive views, capping the UI tree, recording
 * OkHttp calls and submitting reports. A local ingest server is built per test and its URL put in
 * a system property, which stop() clears again after killing the SDK. Views are added with react
 * tags as ids and laid out by idling the main looper, so screenshots and UI trees see them.
 * Reports go through capture, pending attachments and the composer in the same order as the
 * module's submit path.
 */
package com.evrarel

import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evrarel.capture.ScreenshotCapture
import com.evrarel.capture.SensitiveRectRegistry
import com.evrarel.capture.UITreeCapture
import com.evrarel.capture.sharedNetworkBuffer
import com.evrarel.companion.CompanionSubmissionComposer
import com.evrarel.config.EvraRelConfig
import com.evrarel.config.EvraRelConfigError
import com.evrarel.config.ReportResult
import com.evrarel.config.TXUser
import com.evrarel.okhttp.EvraRelInterceptor
import com.evrarel.outbox.JSONLOutbox
import com.evrarel.protocol.generated.Root
import com.evrarel.rn.EvraRelModule
import com.evrarel.transport.EvraRelTransportError
import com.evrarel.transport.ReportSubmitter
import com.evrarel.transport.RetryPolicy
import com.evrarel.transport.RetryPolicy.Classification
import com.evrobex.apps.MainActivity
import com.evrobex.apps.MainApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.standin.StandInReactContext
import ingest.IngestServer
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvraRelModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val module = ((activity.application as MainApplication).reactHost.currentReactContext as StandInReactContext)
        .getNativeModule(EvraRelModule::class.java)!!
    /**
     * The property is set as soon as the server exists, before any test configures the SDK.
     */
    private val ingest = IngestServer().also { System.setProperty("evrarel.ingest.url", it.url) }

    @After
    fun stop() {
        // Killing first stops capture and any work that could still reach the server being closed.
        EvraRel.kill()
        ingest.close()
        System.clearProperty("evrarel.ingest.url")
    }

    private fun configure(apiKey: String) = module.configure(JavaOnlyMap.of("apiKey", apiKey))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A view that React Native rendered with react tag [tag] (its id), [top] px down the content. */
    private fun reactView(tag: Int, top: Int): Rect {
        // The view's id is the react tag, which the UI tree and sensitive-rect registry report.
        val view = View(activity).apply { id = tag }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(100, 40).apply { topMargin = top })
        idle()
        // The rect is returned in window coordinates, the space screenshots and sensitive rects
        // use.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return Rect(at[0], at[1], at[0] + 100, at[1] + 40)
    }

    /**
     * Pre-order: a node comes before its children, so tags come out in the order views were added.
     */
    private fun nodes(root: Root): List<Root> = listOf(root) + root.children.flatMap { nodes(it) }

    /**
     * A leaf has depth 1, and each node adds one to its deepest child.
     */
    private fun depth(root: Root): Int = 1 + (root.children.maxOfOrNull { depth(it) } ?: 0)

    /** Captures the activity and submits a report, as the module's submit path does. */
    private fun report(): ReportResult = runBlocking {
        val shot = ScreenshotCapture.captureBeforeReporter(activity, SensitiveRectRegistry.collectInWindowCoords(activity))!!
        // Consuming takes the pending extra and React tree, so a later report starts without them.
        val (extra, reactTree) = EvraRel.consumePendingAttachments()
        CompanionSubmissionComposer.submit(CompanionSubmissionComposer.Inputs(
            activity, shot.bitmap, "Playback stalls", "After a seek", logs = true, includeNetwork = true, includeMetadata = true,
            uiTree = UITreeCapture.captureForActivity(activity), extra = extra, reactTreeJson = reactTree, targets = emptyList(),
        ))
    }

    @Test
    fun configureStartsTheSdkKillStopsItAndABlankApiKeyIsRefused() {
        // A user set before configure does not survive it: after configuring, the current user is
        // null.
        EvraRel.setUser(TXUser("early"))
        configure("key-1")
        assertTrue(EvraRel.captureGate)
        assertEquals("key-1", EvraRel.getCurrentConfig()!!.sdkKey)
        assertNull(EvraRel.getCurrentUser())
        EvraRel.setUser(TXUser("u-1", email = "a@b.example"))
        assertEquals("u-1", EvraRel.getCurrentUser()!!.id)
        EvraRel.kill()
        assertFalse(EvraRel.captureGate)
        assertNull(EvraRel.getCurrentUser())
        // A blank key through the module leaves capture off without throwing, while starting the
        // SDK directly with an empty key throws BlankSdkKey.
        configure(" ")
        assertFalse(EvraRel.captureGate)
        assertThrows(EvraRelConfigError.BlankSdkKey::class.java) { EvraRel.start(activity, EvraRelConfig("app", "")) }
    }

    @Test
    fun extraAndReactTreeAreTheNextReportsDataAndAnEmptyStringClears() {
        configure("key-2")
        // 2500 characters are cut to the first 2000, and the second consume shows both were
        // cleared by the first.
        module.setExtra("x".repeat(2500))
        module.attachReactTree(REACT_TREE)
        assertEquals("x".repeat(2000) to REACT_TREE, EvraRel.consumePendingAttachments())
        assertEquals(null to null, EvraRel.consumePendingAttachments())
        module.setExtra("e")
        module.attachReactTree(REACT_TREE)
        // An empty string clears what was set before it, for the extra and the tree alike.
        module.setExtra("")
        module.attachReactTree("")
        assertEquals(null to null, EvraRel.consumePendingAttachments())
    }

    @Test
    fun aSensitiveViewIsMaskedInTheScreenshotAndFlaggedInTheUiTree() {
        configure("key-3")
        val plain = reactView(40, 0)
        val secret = reactView(42, 60)
        // Only the tag is passed, with no options; the rect comes from the view with that id.
        module.registerSensitiveRect(42.0, JavaOnlyMap())
        idle()
        assertEquals(listOf(secret), SensitiveRectRegistry.collectInWindowCoords(activity))
        val shot = runBlocking { ScreenshotCapture.captureBeforeReporter(activity, listOf(secret)) }!!
        assertEquals(activity.window.decorView.width, shot.bitmap.width)
        // The masked rect is painted black over view 42, while the centre of view 40 is not black.
        assertEquals(Color.BLACK, shot.bitmap.getPixel(secret.centerX(), secret.centerY()))
        assertNotEquals(Color.BLACK, shot.bitmap.getPixel(plain.centerX(), plain.centerY()))
        val tree = nodes(UITreeCapture.captureForActivity(activity)!!.root)
        // Both tags appear in the tree, and only 42 is flagged sensitive.
        assertEquals(listOf("40", "42"), tree.mapNotNull { it.identifiers["reactTag"] })
        assertEquals(listOf("42"), tree.filter { it.sensitive == true }.map { it.identifiers["reactTag"] })
    }

    @Test
    fun theUiTreeKeepsToTheConfiguredDepthAndNodeCaps() {
        // Each start replaces the last config without a kill; depth 2 keeps the root and its
        // children and marks the tree truncated.
        EvraRel.start(activity, EvraRelConfig("app", "key", uiTreeMaxDepth = 2))
        val shallow = UITreeCapture.captureForActivity(activity)!!
        assertEquals(2, depth(shallow.root))
        assertEquals(true, shallow.truncated)
        EvraRel.start(activity, EvraRelConfig("app", "key", uiTreeMaxNodes = 3))
        val small = UITreeCapture.captureForActivity(activity)!!
        assertEquals(3, nodes(small.root).size)
        assertEquals(true, small.truncated)
        // Without caps the default limits are not reached here, and truncated is null, not false.
        EvraRel.start(activity, EvraRelConfig("app", "key"))
        assertNull(UITreeCapture.captureForActivity(activity)!!.truncated)
    }

    @Test
    fun okHttpCallsThroughTheInterceptorAreRecordedRedactedWhileCaptureIsOn() {
        configure("key-4")
        // Calls are recorded only when the client carries the interceptor.
        val client = OkHttpClient.Builder().addInterceptor(EvraRelInterceptor()).build()
        fun get(url: String) = client.newCall(Request.Builder().url(url)
            .header("Authorization", "Bearer s3cret").header("Accept", "text/plain").build()).execute().close()
        get("${ingest.url}?token=s3cret&user=jo@mail.example&page=2")
        val ok = sharedNetworkBuffer.snapshot().last()
        assertEquals("GET" to 405, ok.method to ok.httpCode)
        // The token and user query values are redacted and page is kept.
        assertEquals("${ingest.url}?token=[REDACTED]&user=[REDACTED]&page=2", ok.sanitizedUrl)
        // The Authorization header is dropped from the record; Accept is kept.
        assertEquals(mapOf("Accept" to "text/plain"), ok.requestHeaders)
        // The port is bound and at once released, so a connection to it should be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertThrows(IOException::class.java) { get("http://127.0.0.1:$closedPort/") }
        val failed = sharedNetworkBuffer.snapshot().last()
        // A call that fails has no HTTP code, yet it is recorded with a failure class.
        assertNull(failed.httpCode)
        assertTrue(failed.failureClass!!.isNotEmpty())
        // After kill, a call through the interceptor adds no record, so the last one is still the
        // failed call.
        EvraRel.kill()
        get(ingest.url)
        assertEquals(failed, sharedNetworkBuffer.snapshot().last())
    }

    @Test
    fun aReportIsSubmittedAndOneAnswered503IsQueuedAndReplayedAtTheNextStart() {
        configure("key-5")
        reactView(42, 0)
        module.setExtra("player=hls")
        module.attachReactTree(REACT_TREE)
        // The ingest server receives this report with the same id, the configured key, the title
        // part, the extra, the React tree and the UI tree holding tag 42.
        val submitted = report() as ReportResult.Submitted
        val taken = ingest.reports.poll(5, SECONDS)
        assertEquals(submitted.reportId.toString(), taken.envelope.reportID)
        assertEquals("key-5", taken.sdkKey)
        assertEquals("Playback stalls", taken.parts["title"]!!.decodeToString())
        assertEquals("player=hls", taken.envelope.payload.extra)
        assertEquals("RCTView", taken.envelope.payload.reactTree!!.root.componentType)
        assertTrue(nodes(taken.envelope.payload.uiTree!!.root).any { it.identifiers["reactTag"] == "42" })

        // With the server unavailable the report comes back Queued and nothing reaches the server.
        ingest.available = false
        val queued = report() as ReportResult.Queued
        assertTrue(ingest.reports.isEmpty())
        ingest.available = true
        // A new start with the server back sends the queued report, with the same id, within 10 s.
        EvraRel.kill()
        configure("key-5")
        assertEquals(queued.reportId.toString(), ingest.reports.poll(10, SECONDS)!!.envelope.reportID)
    }

    @Test
    fun aTerminalAnswerThrowsAndIsNotQueuedWhileRetryableOnesAre() {
        configure("key-6")
        val outbox = JSONLOutbox(activity)
        val submitter = ReportSubmitter(EvraRel.getCurrentConfig()!!, outbox)
        // The 400 answer throws a ServerError carrying the status, and the report is not put in
        // the outbox.
        val error = assertThrows(EvraRelTransportError.ServerError::class.java) {
            runBlocking { submitter.submit("{}".toByteArray(), "idem-1", emptyList()) }
        }
        assertEquals(400, error.statusCode)
        assertEquals(0, runBlocking { outbox.count() })
        assertEquals(Classification.Retryable, RetryPolicy.classify(429, emptyMap(), null))
        // A retry-after value is read past its leading space and turns even a 400 into
        // RetryAfter(30).
        assertEquals(Classification.RetryAfter(30), RetryPolicy.classify(400, mapOf("retry-after" to " 30"), null))
        assertEquals(Classification.Retryable, RetryPolicy.classify(null, emptyMap(), IOException("reset")))
        // A Retry-After value that is not a number gives no delay, so the 404 stays Terminal.
        assertEquals(Classification.Terminal, RetryPolicy.classify(404, mapOf("Retry-After" to "soon"), null))
    }

    private companion object {
        /**
         * A one-node tree whose root is an RCTView with native tag 42, 100 by 40 at the origin;
         * the report test checks that its component type reaches the server.
         */
        const val REACT_TREE = """{"capturedAt":"2025-01-01T00:00:00Z","rendererHint":"rn-fabric",""" +
            """"root":{"children":[],"componentType":"RCTView","identifiers":{"nativeTag":"42"},"rect":{"height":40,"width":100,"x":0,"y":0},"safeProps":{}}}"""
    }
}
