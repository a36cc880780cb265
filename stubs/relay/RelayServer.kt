// Stand-in for the bug reporter's companion relay, which can't be had: a WebSocket server
// (RFC 6455 on plain sockets) on this machine. A TV that connects to `url` with its SDK key gets a
// pairing (pair.created); the phone that connects to `phoneUrl` with that pairing's pair_id and
// pair_token bonds with it (pair.bonded to both); every text and binary frame of one is relayed to
// the other; the TV is told when the phone leaves (phone.disconnected) and when the pairing ends
// after pairTtlMillis (pair.expired, the phone is let go). Tests start it; the SDK is pointed at
// it with the system property evrarel.relay.url=<url>.
package relay

import com.evrarel.protocol.generated.PairBonded
import com.evrarel.protocol.generated.PairCreated
import com.evrarel.protocol.generated.PairExpired
import com.evrarel.protocol.generated.PhoneDisconnected
import com.evrarel.protocol.generated.RelayMessage
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json

class RelayServer : AutoCloseable {
    /** How long a pairing lasts from its creation, bonded or not. */
    @Volatile var pairTtlMillis = 10 * 60_000L

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val expiry = Executors.newSingleThreadScheduledExecutor()
    private val json = Json { classDiscriminator = "type" }

    val url: String get() = "ws://127.0.0.1:${server.localPort}/tv"
    val phoneUrl: String get() = "ws://127.0.0.1:${server.localPort}/phone"

    private class Pairing(val id: String, val token: String, val tv: Peer) {
        @Volatile var phone: Peer? = null
    }

    init {
        thread(isDaemon = true, name = "relay") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "relay-peer") { socket.use { serve(Peer(it)) } }
            }
        }
    }

    private fun serve(peer: Peer) {
        val request = generateSequence { peer.line() }.takeWhile { it.isNotEmpty() }.toList()
        val target = URI(request.firstOrNull()?.split(" ")?.getOrNull(1) ?: return)
        val headers = request.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val query = target.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // Only Sec-WebSocket-Key is read from the handshake. RFC 6455 has a server answer with an
        // error when Upgrade: websocket, Connection: Upgrade or Sec-WebSocket-Version 13 is
        // missing, and none of these is checked here.
        val key = headers["sec-websocket-key"] ?: return peer.refuse("400 Bad Request")
        when (target.path) {
            "/tv" -> {
                if (headers["authorization"]?.removePrefix("Bearer")?.trim().isNullOrEmpty()) return peer.refuse("401 Unauthorized")
                peer.accept(key)
                tv(peer)
            }
            "/phone" -> {
                val pairing = pairings[query["pair_id"]]?.takeIf { it.token == query["pair_token"] && it.phone == null }
                    ?: return peer.refuse("403 Forbidden")
                peer.accept(key)
                phone(pairing, peer)
            }
            else -> peer.refuse("404 Not Found")
        }
    }

    private fun tv(tv: Peer) {
        val pairing = Pairing(UUID.randomUUID().toString(), UUID.randomUUID().toString(), tv)
        pairings[pairing.id] = pairing
        tv.send(PairCreated(pairId = pairing.id, pairToken = pairing.token))
        expiry.schedule({
            if (pairings.remove(pairing.id) != null) {
                tv.send(PairExpired(pairId = pairing.id, reason = "expired"))
                pairing.phone?.close()
            }
        }, pairTtlMillis, TimeUnit.MILLISECONDS)
        while (true) {
            val (opcode, payload) = tv.read() ?: break
            pairing.phone?.send(opcode, payload)
        }
        pairings.remove(pairing.id)
        pairing.phone?.close()
    }

    private fun phone(pairing: Pairing, phone: Peer) {
        pairing.phone = phone
        PairBonded(pairId = pairing.id).let { pairing.tv.send(it); phone.send(it) }
        while (true) {
            val (opcode, payload) = phone.read() ?: break
            pairing.tv.send(opcode, payload)
        }
        pairing.phone = null
        if (pairings.containsKey(pairing.id)) pairing.tv.send(PhoneDisconnected(pairId = pairing.id))
    }

    private fun Peer.send(message: RelayMessage) = send(1, json.encodeToString(RelayMessage.serializer(), message).toByteArray())

    /** One end of a connection: its handshake and its frames. */
    private class Peer(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = socket.getOutputStream()

        fun line(): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                when (val b = input.read()) {
                    -1 -> return null
                    '\n'.code -> return line.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
                    else -> line.write(b)
                }
            }
        }

        fun accept(key: String) {
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray()))
            write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        }

        fun refuse(status: String) = write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())

        /** The next text (1) or binary (2) message with its payload, answering pings; null once the peer is gone. */
        fun read(): Pair<Int, ByteArray>? = try { frame() } catch (e: IOException) { null }

        private fun frame(): Pair<Int, ByteArray>? {
            while (true) {
                val first = input.read()
                if (first == -1) return null
                val second = input.readUnsignedByte()
                val length = when (val l = second and 0x7f) {
                    126 -> input.readUnsignedShort().toLong()
                    127 -> input.readLong()
                    else -> l.toLong()
                }
                // A client frame without the mask bit is taken as it is, while RFC 6455 has a
                // server close the connection on an unmasked client frame.
                val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // FIN and the RSV bits are never looked at. Continuation (0) and pong (10) frames
                // fall through and are dropped, so a message split over several frames yields only
                // its first frame's payload. RFC 6455 joins the continuation frames into one
                // message.
                when (val opcode = first and 0x0f) {
                    8 -> { send(8, payload); return null }
                    9 -> send(10, payload)
                    1, 2 -> return opcode to payload
                }
            }
        }

        fun send(opcode: Int, payload: ByteArray) {
            val frame = ByteArrayOutputStream()
            frame.write(0x80 or opcode)
            when {
                payload.size < 126 -> frame.write(payload.size)
                payload.size < 65536 -> { frame.write(126); frame.write(payload.size shr 8); frame.write(payload.size and 0xff) }
                else -> { frame.write(127); DataOutputStream(frame).writeLong(payload.size.toLong()) }
            }
            frame.write(payload)
            write(frame.toByteArray())
        }

        @Synchronized private fun write(bytes: ByteArray) {
            runCatching { output.write(bytes); output.flush() }
        }

        fun close() = runCatching { socket.close() }
    }

    override fun close() {
        server.close()
        expiry.shutdownNow()
        pairings.values.forEach { it.tv.close(); it.phone?.close() }
    }
}
