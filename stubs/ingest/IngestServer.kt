// Stand-in for the bug reporter's ingest server, which can't be had: an HTTP server on this
// machine that takes the SDK's multipart report upload (MultipartUploader), checks it as ingest
// would (SDK key, idempotency key, the envelope and each part it lists with its size and sha256)
// and keeps what it took. Tests start it in-process; `main` starts it for a run. The SDK is
// pointed at it with the system property evrarel.ingest.url=<url>.
package ingest

import com.evrarel.protocol.generated.ReportEnvelope
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

class IngestServer(port: Int = 0) : AutoCloseable {
    class Report(val sdkKey: String, val idempotencyKey: String, val envelope: ReportEnvelope, val parts: Map<String, ByteArray>)

    /** The reports taken, in order; a repeat of an idempotency key is answered again, not kept twice. */
    val reports = LinkedBlockingQueue<Report>()

    /** While false the server answers 503, as ingest does when it is down for maintenance. */
    @Volatile var available = true

    private val taken = ConcurrentHashMap<String, String>()
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/reports"

    init {
        server.createContext("/reports") { exchange ->
            try { answer(exchange, handle(exchange)) } finally { exchange.close() }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestMethod != "POST") return 405 to "POST a report"
        if (!available) return 503 to "down for maintenance"
        val sdkKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (sdkKey.isNullOrEmpty()) return 401 to "no SDK key"
        val idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key") ?: return 400 to "no Idempotency-Key"
        taken[idempotencyKey]?.let { return 200 to it }
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: return 415 to "multipart/form-data expected"
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(exchange.requestBody.readBytes().toResponseBody(type.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                    ?: return 400 to "a part without a name"
                parts[name] = part.body.readByteArray()
            }
        }
        val envelope = parts.remove("envelope")?.let { runCatching { json.decodeFromString(ReportEnvelope.serializer(), it.decodeToString()) }.getOrNull() }
            ?: return 400 to "no valid envelope part"
        for (a in envelope.attachments) {
            val data = parts[a.partName] ?: return 400 to "part ${a.partName} missing"
            val sha256 = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
            if (data.size.toDouble() != a.byteLength || sha256 != a.sha256) return 400 to "part ${a.partName} does not match the envelope"
        }
        taken[idempotencyKey] = envelope.reportID
        reports.add(Report(sdkKey, idempotencyKey, envelope, parts))
        println("ingest: report ${envelope.reportID} taken, parts ${parts.keys}")
        return 202 to envelope.reportID
    }

    private fun answer(exchange: HttpExchange, answer: Pair<Int, String>) {
        val body = answer.second.toByteArray()
        exchange.sendResponseHeaders(answer.first, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

/** A run: `IngestServer [port]`, until stopped. */
fun main(args: Array<String>) {
    val server = IngestServer(args.firstOrNull()?.toInt() ?: 0)
    println("ingest stand-in at ${server.url} (run the app with -Devrarel.ingest.url=${server.url})")
}
