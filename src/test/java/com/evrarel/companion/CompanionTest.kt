/*
 * Exercises companion pairing. The module talks to a local RelayServer, and a Phone test client
 * joins the same relay over an OkHttp WebSocket using the pair URL the module emits to JavaScript.
 * Everything the module tells JavaScript is read back from the context's jsCalls log through
 * events(), while await() keeps idling the paused main looper so posted work advances. A request
 * travels from the phone to the module and then to a JS event; the module answers with one JSON
 * frame and two binary frames, and a later submit reaches IngestServer. Teardown stops the
 * companion first, then kills, closes both servers and clears both URL properties.
 */
package com.evrarel.companion

import android.os.Looper
import com.evrarel.EvraRel
import com.evrarel.protocol.generated.UITree
import com.evrarel.rn.EvraRelModule
import com.evrobex.apps.MainActivity
import com.evrobex.apps.MainApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.standin.StandInReactContext
import ingest.IngestServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val context = (activity.application as MainApplication).reactHost.currentReactContext as StandInReactContext
    private val module = context.getNativeModule(EvraRelModule::class.java)!!
    private val relay = RelayServer().also { System.setProperty("evrarel.relay.url", it.url) }
    private val ingest = IngestServer().also { System.setProperty("evrarel.ingest.url", it.url) }

    @After
    fun stop() {
        module.stopCompanion()
        EvraRel.kill()
        relay.close()
        ingest.close()
        System.clearProperty("evrarel.relay.url")
        System.clearProperty("evrarel.ingest.url")
    }

    /** The phone: a second client of the relay, keeping the frames it gets (String or ByteString). */
    private inner class Phone(url: String) : WebSocketListener() {
        /**
         * OkHttp delivers frames on its own thread, so a blocking queue hands them to the test
         * thread.
         */
        val frames = LinkedBlockingQueue<Any>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes) }
        /**
         * poll() returns null on an empty queue, so await() keeps idling until a frame comes or 10
         * s pass.
         */
        fun next(): Any = await { frames.poll() }
        fun nextMessage(): JsonObject = Json.parseToJsonElement(next() as String).jsonObject
    }

    /** Idles the paused main looper until [what] gives a value, for at most 10 s. */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The main looper is idled on every pass, so work posted back from the socket threads
            // can run before what() is checked.
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            // A timeout throws IllegalStateException whose message lists every JS call so far.
            check(System.currentTimeMillis() < end) { "timed out; JS calls: ${context.jsCalls}" }
            Thread.sleep(10)
        }
    }

    /**
     * Turns log entries of the form "RCTDeviceEventEmitter.emit[name, value]" into values; for
     * example "RCTDeviceEventEmitter.emit[state, paired]" gives "paired".
     */
    private fun events(name: String) =
        context.jsCalls.filter { it.startsWith("RCTDeviceEventEmitter.emit[$name, ") }.map { it.substringAfter(", ").removeSuffix("]") }

    /**
     * Only the latest state is checked, so an earlier matching state does not satisfy the wait.
     */
    private fun awaitState(state: String) = await { events(EvraRelModule.COMPANION_STATE_EVENT).lastOrNull()?.takeIf { it == state } }

    /** Starts the companion and bonds a phone through the pair URL it shows. */
    private fun pair(): Phone {
        module.configure(JavaOnlyMap.of("apiKey", "key-c"))
        // The count of earlier pair URL events is taken first, so a URL from an earlier pairing in
        // the same test is not reused; "null" entries are skipped.
        val shown = events(EvraRelModule.COMPANION_PAIR_URL_EVENT).size
        module.startCompanion()
        val pairUrl = await { events(EvraRelModule.COMPANION_PAIR_URL_EVENT).drop(shown).lastOrNull { it != "null" } }
        // Only the query part of the pair URL is kept and appended to the relay's phone endpoint.
        val phone = Phone("${relay.phoneUrl}?${pairUrl.substringAfter('?')}")
        awaitState("paired")
        // pair.bonded must be the phone's first frame.
        assertEquals("pair.bonded", phone.nextMessage()["type"]!!.jsonPrimitive.content)
        return phone
    }

    /** The phone asks for a report; JS seeds an extra and signals ready when [ready]. Gives the three frames of the answer. */
    private fun request(phone: Phone, id: String, ready: Boolean = true): Triple<JsonObject, ByteString, ByteString> {
        phone.socket.send("""{"type":"report.request","correlation_id":"$id"}""")
        // Waits until JS has been told about this exact correlation id, so setExtra and the signal
        // apply to this request.
        await { events(EvraRelModule.COMPANION_REPORT_REQUESTED_EVENT).lastOrNull()?.takeIf { it == id } }
        if (ready) {
            module.setExtra("player=hls")
            module.signalCompanionReportRequestReady(id)
        }
        // Expects this frame order: the JSON announcement, the screenshot bytes, then the gzipped
        // tree bytes.
        return Triple(phone.nextMessage(), phone.next() as ByteString, phone.next() as ByteString)
    }

    /**
     * network is false here, while logs, metadata, screenshot and uiTree are true.
     */
    private fun submit(id: String) = """{"type":"report.submit","correlation_id":"$id","title":"Playback stalls",""" +
        """"description":{"text":"After a seek","redactions":[]},"annotations":[],""" +
        """"includes":{"logs":true,"metadata":true,"network":false,"screenshot":true,"uiTree":true}}"""

    @Test
    fun aPhoneBondsThroughThePairUrlAndItsLeavingAndThePairingsExpiryGiveTheirStates() {
        val phone = pair()
        // Once bonded, the module withdraws the shown URL by emitting "null".
        assertEquals("null", events(EvraRelModule.COMPANION_PAIR_URL_EVENT).last())
        // A frame of a type this build doesn't know is passed over, and the pairing carries on.
        phone.socket.send("""{"type":"phone.hello"}""")
        // 1000 is the WebSocket normal-closure code.
        phone.socket.close(1000, "left")
        awaitState("phone_disconnected")
        module.stopCompanion()
        awaitState("unpaired")
        // The relay's pairing lifetime is cut to 2 s, so the second pairing lapses and the state
        // returns to unpaired without a stopCompanion call.
        relay.pairTtlMillis = 2000
        pair()
        awaitState("unpaired")
    }

    @Test
    fun aReportRequestIsAnsweredUnsignalledWithTheScreenshotAndTheGzippedUiTreeAsBinaryFrames() {
        val phone = pair()
        val asked = System.currentTimeMillis()
        // With ready false, JS never signals, so the answer comes only after the module's own
        // wait.
        val (assembled, screenshot, tree) = request(phone, "c-2", ready = false)
        // Without JavaScript's signal the capture waits 250 ms; the rest is capture time, kept loose for a busy machine.
        assertTrue(System.currentTimeMillis() - asked < 3_000)
        awaitState("report_in_progress")
        assertEquals("report.assembled", assembled["type"]!!.jsonPrimitive.content)
        assertEquals("c-2", assembled["correlation_id"]!!.jsonPrimitive.content)
        // The size in the JSON frame must equal the length of the screenshot frame that follows.
        assertEquals(assembled["size"]!!.jsonPrimitive.long, screenshot.size.toLong())
        val treeMeta = assembled["tree"]!!.jsonObject
        assertEquals(treeMeta["gzippedSize"]!!.jsonPrimitive.long, tree.size.toLong())
        // The tree frame is gunzipped, decoded as text and parsed as UITree; its root names the
        // activity's decor view class.
        val uiTree = Json.decodeFromString(UITree.serializer(), GZIPInputStream(tree.toByteArray().inputStream()).readBytes().decodeToString())
        assertEquals(activity.window.decorView.javaClass.name, uiTree.root.componentType)
    }

    @Test
    fun aSubmitInEitherOrderOfItsHalvesReachesIngestAndIsAnsweredCompletedOrFailed() {
        val phone = pair()
        val screenshot = request(phone, "c-3").second
        // In the first round the binary half goes before the JSON submit; the second round
        // reverses the order.
        phone.socket.send(screenshot)
        phone.socket.send(submit("c-3"))
        val completed = phone.nextMessage()
        val taken = ingest.reports.poll(10, SECONDS)!!
        assertEquals("report.completed", completed["type"]!!.jsonPrimitive.content)
        assertEquals(taken.envelope.reportID, completed["event_id"]!!.jsonPrimitive.content)
        assertEquals("Playback stalls" to "player=hls", taken.parts["title"]!!.decodeToString() to taken.envelope.payload.extra)
        awaitState("paired")

        request(phone, "c-4")
        phone.socket.send(submit("c-4"))
        phone.socket.send(screenshot)
        val second = phone.nextMessage()
        assertEquals("report.completed", second["type"]!!.jsonPrimitive.content)
        assertEquals(ingest.reports.poll(10, SECONDS)!!.envelope.reportID, second["event_id"]!!.jsonPrimitive.content)

        // Submitting c-4 again after it completed gets report.failed with no_capture, because that
        // request's capture is no longer available.
        phone.socket.send(submit("c-4"))
        phone.socket.send(screenshot)
        val failed = phone.nextMessage()
        assertEquals("report.failed" to "no_capture", failed["type"]!!.jsonPrimitive.content to failed["reason"]!!.jsonPrimitive.content)
    }

    @Test
    fun aSubmitForwardedWithoutItsBinaryHalfUploadsNothingAndThePairingCarriesOn() {
        val phone = pair()
        request(phone, "c-5")
        phone.socket.send(submit("c-5"))
        // A submit without its binary half leaves the pairing able to answer the next request.
        val next = request(phone, "c-6").first
        assertEquals("report.assembled" to "c-6", next["type"]!!.jsonPrimitive.content to next["correlation_id"]!!.jsonPrimitive.content)
        // Nothing reaches ingest within 300 ms.
        assertNull(ingest.reports.poll(300, MILLISECONDS))
    }
}
