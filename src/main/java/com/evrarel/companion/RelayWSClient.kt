/*
 * Keeps one relay WebSocket, authorized with the SDK key. Its text frames are decoded as
 * RelayMessage by their type field and dispatched in handle, and its binary frames go to the
 * bridge under the last report request's correlation id. A close or failure of the socket, stop()
 * and an expired pairing all reset the companion to Unpaired with no pair URL.
 */
package com.evrarel.companion

import com.evrarel.EvraRel
import com.evrarel.protocol.generated.PairBonded
import com.evrarel.protocol.generated.PairCreated
import com.evrarel.protocol.generated.PairExpired
import com.evrarel.protocol.generated.PhoneDisconnected
import com.evrarel.protocol.generated.RelayMessage
import com.evrarel.protocol.generated.ReportCancelled
import com.evrarel.protocol.generated.ReportRejected
import com.evrarel.protocol.generated.ReportRequest
import com.evrarel.protocol.generated.ReportSubmit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The TV's WebSocket to the companion relay: pairing frames drive [Companion]'s state and pair URL,
 * report frames go to [CompanionCaptureBridge]. The code names no relay address: the system
 * property evrarel.relay.url gives it; without it (or before EvraRel.start) start() does nothing.
 */
class RelayWSClient(private val okHttp: OkHttpClient) {
    /**
     * classDiscriminator "type" picks the RelayMessage subclass from each frame's type field, and
     * unknown fields are ignored rather than rejected.
     */
    private val json = Json { classDiscriminator = "type"; ignoreUnknownKeys = true }

    @Volatile private var socket: WebSocket? = null

    /** The report the phone asked for last: a binary frame is the baked screenshot of its submit. */
    @Volatile private var correlationId: String? = null

    fun start() {
        val config = EvraRel.getCurrentConfig() ?: return
        val url = System.getProperty("evrarel.relay.url") ?: return
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${config.sdkKey}").build()
        socket = okHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // kotlinx's SerializationException is an IllegalArgumentException, so malformed
                // frames and frames of an unknown type are dropped without a reply.
                val message = try {
                    json.decodeFromString(RelayMessage.serializer(), text)
                } catch (e: IllegalArgumentException) {
                    return
                }
                handle(webSocket, message)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Before any ReportRequest the id is null, and binary frames are ignored.
                correlationId?.let { CompanionCaptureBridge.onSubmitBinary(it, bytes.toByteArray(), webSocket) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = unpair()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = unpair()
        })
    }

    fun stop() {
        // 1000 is the WebSocket normal-closure code, and unpair runs at once rather than waiting
        // for onClosed.
        socket?.close(1000, "stop")
        socket = null
        unpair()
    }

    private fun unpair() {
        Companion.__setState(CompanionState.Unpaired)
        Companion.__setPairUrl(null)
    }

    private fun handle(ws: WebSocket, message: RelayMessage) {
        when (message) {
            is PairCreated -> Companion.__setPairUrl("evrarel://pair?pair_id=${message.pairId}&pair_token=${message.pairToken}")
            is PairBonded -> {
                // The pair URL is only needed until a phone bonds, so it is cleared before the
                // state turns Paired.
                Companion.__setPairUrl(null)
                Companion.__setState(CompanionState.Paired)
            }
            is PairExpired -> unpair()
            is PhoneDisconnected -> Companion.__setState(CompanionState.PhoneDisconnected)
            is ReportRequest -> {
                // Stored before the bridge call so that binary frames arriving for this request
                // are routed under its id.
                correlationId = message.correlationId
                Companion.__setState(CompanionState.ReportInProgress)
                CompanionCaptureBridge.onReportRequest(message.correlationId, ws)
            }
            is ReportSubmit -> CompanionCaptureBridge.onReportSubmit(message, ws)
            is ReportCancelled, is ReportRejected -> Companion.__setState(CompanionState.Paired)
            else -> Unit
        }
    }
}
