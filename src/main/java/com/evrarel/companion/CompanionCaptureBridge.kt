package com.evrarel.companion

import android.util.Log
import com.evrarel.protocol.generated.RelayMessage
import com.evrarel.protocol.generated.ReportCompleted
import com.evrarel.protocol.generated.ReportFailed
import com.evrarel.protocol.generated.ReportSubmit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.WebSocket
import okio.ByteString
import java.util.concurrent.ConcurrentHashMap

/**
 * Bridges relay report requests and submissions to host-provided callbacks.
 *
 * Two bridges:
 *
 * - [__captureProvider]: invoked on `report.request`. Returns the assembled message plus
 *   the PNG binary and the optional gzipped tree, which are then sent over the socket.
 * - [__submitProvider]: invoked once both halves of a `report.submit` (text and binary)
 *   have arrived. `suspend`; runs on `Dispatchers.IO`. Reports [SubmitResult.Ok] (the phone
 *   sends `report.completed`) or [SubmitResult.Err] (the phone sends `report.failed`).
 *
 * Completion / failure frames are built by this module directly.
 *
 * Test seams: [__pendingPairsCountForTesting] / [__teardownForTesting].
 */
object CompanionCaptureBridge {
    /**
     * Snapshot of the three-frame interleave a `report.request` produces. The frames are
     * sent in this order.
     */
    data class AssembledPayload(
        /** Frame 1 — message sent as a JSON text frame. */
        val assembled: RelayMessage,
        /** Frame 2 — PNG bytes. */
        val pngBytes: ByteArray,
        /** Frame 3 — gzipped tree bytes; not sent when null or empty. */
        val gzippedTreeBytes: ByteArray? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AssembledPayload) return false
            if (assembled != other.assembled || !pngBytes.contentEquals(other.pngBytes)) return false
            return if (gzippedTreeBytes != null) {
                // A null gzippedTreeBytes on the other side is compared as an empty array, so a
                // non-null empty tree equals a null one from this side only.
                gzippedTreeBytes.contentEquals(other.gzippedTreeBytes ?: ByteArray(0))
            } else {
                other.gzippedTreeBytes == null
            }
        }

        /**
         * Hashes array contents rather than identity so the result stays consistent with equals; a
         * null tree contributes 0.
         */
        override fun hashCode(): Int {
            var result = assembled.hashCode()
            result = 31 * result + pngBytes.contentHashCode()
            result = 31 * result + (gzippedTreeBytes?.contentHashCode() ?: 0)
            return result
        }
    }

    /**
     * Read once per request into a local, so a concurrent reassignment cannot change the provider
     * between the null check and the call.
     */
    @JvmStatic
    var __captureProvider: ((String) -> AssembledPayload?)? = null

    sealed class SubmitResult {
        data class Ok(val eventId: String) : SubmitResult()
        data class Err(val reason: String) : SubmitResult()
    }

    @JvmStatic
    var __submitProvider: (suspend (ReportSubmit, ByteArray) -> SubmitResult)? = null

    /**
     * SupervisorJob keeps one failed submit from cancelling the scope, so later submits still
     * launch.
     */
    private val submitScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Binary halves that arrived before their report.submit text, keyed by correlationId.
     */
    private val pendingBakedBytes = ConcurrentHashMap<String, ByteArray>()
    /**
     * Text halves waiting for their binary; an entry is removed the moment its partner arrives, so
     * at most one side holds a given correlationId.
     */
    private val pendingSubmitText = ConcurrentHashMap<String, ReportSubmit>()

    /** [Json] used for all text frames emitted over the relay. */
    private val jsonEnvelope: Json = Json {
        // Sealed RelayMessage subtypes are written with a "type" field naming the variant.
        classDiscriminator = "type"
        // Properties left at their default values are omitted from the emitted JSON.
        encodeDefaults = false
    }

    /** @suppress test-only. */
    @JvmStatic
    fun __pendingPairsCountForTesting(): Int = pendingBakedBytes.size + pendingSubmitText.size

    /** @suppress test-only. */
    @JvmStatic
    fun __teardownForTesting() {
        __captureProvider = null
        __submitProvider = null
        pendingBakedBytes.clear()
        pendingSubmitText.clear()
    }

    /**
     * Invoked on `report.request`.
     *
     * Calls [__captureProvider] for the assembled message + PNG bytes, then sends the
     * frames (text envelope, PNG binary, optional tree binary) over [ws].
     */
    @JvmStatic
    fun onReportRequest(correlationId: String, ws: WebSocket) {
        val captureProvider = __captureProvider
        if (captureProvider == null) {
            // The failure is still reported to the relay so the requester is not left waiting for
            // frames that never come.
            ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                ReportFailed(correlationId, "capture_unavailable")
            ))
            Companion.__setState(CompanionState.Paired)
            return
        }

        val payload = captureProvider(correlationId)
        if (payload == null) {
            ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                ReportFailed(correlationId, "capture_failed")
            ))
            Companion.__setState(CompanionState.Paired)
            return
        }

        // Three-frame interleave: text envelope → PNG binary → optional tree binary.
        ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(), payload.assembled))
        // Frame order matters: the relay pairs binary frames with the preceding text envelope, so
        // PNG must follow the envelope and precede the tree.
        ws.send(ByteString.of(*payload.pngBytes))
        payload.gzippedTreeBytes?.let { tree ->
            if (tree.isNotEmpty()) ws.send(ByteString.of(*tree))
        }
    }

    /**
     * Invoked on `report.submit` (text frame). If the binary half has already arrived,
     * [__submitProvider] runs immediately; otherwise the text waits keyed by
     * `correlationId`.
     */
    @JvmStatic
    fun onReportSubmit(message: ReportSubmit, ws: WebSocket) {
        val submitProvider = __submitProvider
        if (submitProvider == null) {
            ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                ReportFailed(message.correlationId, "submit_unavailable")
            ))
            Companion.__setState(CompanionState.Paired)
            return
        }
        // Only the provider captured here is used for the launch, even if __submitProvider is
        // reset meanwhile.
        tryRunSubmit(message, ws, submitProvider)
    }

    /**
     * Invoked on the binary half of a `report.submit`. Pairs with the `report.submit`
     * text; whichever half lands second triggers the submit.
     */
    @JvmStatic
    fun onSubmitBinary(correlationId: String, bytes: ByteArray, ws: WebSocket) {
        val submitProvider = __submitProvider
        if (submitProvider == null) {
            ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                ReportFailed(correlationId, "submit_unavailable")
            ))
            // Unlike the text path, this does not reset state to Paired.
            return
        }
        // Removing before deciding means a duplicate binary for the same id after launch is stored
        // as a new pending entry rather than resubmitted.
        val submit = pendingSubmitText.remove(correlationId)
        if (submit != null) {
            launchSubmit(submit, bytes, ws, submitProvider)
        } else {
            // A second binary for the same id before its text overwrites the first.
            pendingBakedBytes[correlationId] = bytes
        }
    }

    private fun tryRunSubmit(
        message: ReportSubmit,
        ws: WebSocket,
        submitProvider: suspend (ReportSubmit, ByteArray) -> SubmitResult,
    ) {
        val bakedBytes = pendingBakedBytes.remove(message.correlationId)
        if (bakedBytes != null) {
            launchSubmit(message, bakedBytes, ws, submitProvider)
        } else {
            // A repeated text for the same id before its binary replaces the earlier one.
            pendingSubmitText[message.correlationId] = message
        }
    }

    private fun launchSubmit(
        message: ReportSubmit,
        bakedBytes: ByteArray,
        ws: WebSocket,
        submitProvider: suspend (ReportSubmit, ByteArray) -> SubmitResult,
    ) {
        // Runs on the IO dispatcher so the suspend provider does not block the socket callback
        // thread.
        submitScope.launch {
            val result = try {
                submitProvider(message, bakedBytes)
            } catch (t: Throwable) {
                Log.w("EvraRel.companion", "submit threw: ${t.javaClass.simpleName}: ${t.message}")
                SubmitResult.Err("ingest_error")
            }
            when (result) {
                is SubmitResult.Ok -> ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                    ReportCompleted(message.correlationId, result.eventId)
                ))
                is SubmitResult.Err -> {
                    // Logs only the reason; the correlation id goes out solely in the frame below.
                    Log.w("EvraRel.companion", "submit failed (reason=${result.reason})")
                    ws.send(jsonEnvelope.encodeToString(RelayMessage.serializer(),
                        ReportFailed(message.correlationId, result.reason)
                    ))
                }
            }
            // Report flow complete (success OR failure) — flip back to Paired.
            Companion.__setState(CompanionState.Paired)
        }
    }
}
