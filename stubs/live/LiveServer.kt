// Stand-in for the live-channel discovery service and the HESP stream server, which can't be had:
// an HTTP server on this machine. It answers a registered distribution in the V1
// (/v2/publications/<id>), V2 (/v2/distributions/<id>) and V3 (/v3/[organizations/<org>/]
// distributions/<id>) layouts, and serves running streams: a HESP manifest made at request time,
// a clock (/time, epoch seconds) and fMP4 segments made by the run, each carrying the emsg boxes
// of the stream (initdata, timestamps:v2). A stream with a token answers 403 to a request without
// it; a stream that isn't running answers 404. The SDK is pointed at it with the system property
// valsafen.theolive.discovery.host=<url>/ (the built-in discovery host stays the default).
package live

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class LiveServer : AutoCloseable {
    /** An endpoint of a distribution: the stream it plays and how (hesp or hls). */
    class Endpoint(val stream: String, val srcType: String = "hesp", val priority: Int = 1, val weight: Int = 1)

    /** A distribution, answered in the given discovery versions only. */
    class Distribution(val id: String, val endpoints: List<Endpoint>, val organizationId: String = "org", val versions: Set<Int> = setOf(1, 2, 3))

    /** A running stream; its media time is the time since it started. */
    class Stream(val name: String, val token: String? = null) {
        val startMs = System.currentTimeMillis()
    }

    val distributions = ConcurrentHashMap<String, Distribution>()
    val streams = ConcurrentHashMap<String, Stream>()

    /** Path and query of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** While false, discovery answers 503, as a service that is down does. */
    @Volatile var available = true

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                requests += exchange.requestURI.toString()
                // An error is answered with its reason as body, as web servers do.
                val (status, body) = answer(exchange).let { (status, body) -> status to if (status >= 400) "HTTP $status".toByteArray() else body }
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun src(endpoint: Endpoint): String =
        if (endpoint.srcType == "hls") "${url}hls/${endpoint.stream}/index.m3u8" else "${url}hesp/${endpoint.stream}/manifest.json"

    private fun answer(exchange: HttpExchange): Pair<Int, ByteArray> {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.query.orEmpty()
        return when (path[0]) {
            "v2", "v3" -> if (!available) 503 to ByteArray(0) else discovery(path)
            "time" -> 200 to "%.3f".format(Locale.ROOT, System.currentTimeMillis() / 1000.0).toByteArray()
            "hesp" -> {
                val stream = streams[path.getOrNull(1)] ?: return 404 to ByteArray(0)
                if (stream.token != null && "token=${stream.token}" !in query) return 403 to ByteArray(0)
                200 to media(stream, path.drop(2))
            }
            else -> 404 to ByteArray(0)
        }
    }

    private fun discovery(path: List<String>): Pair<Int, ByteArray> {
        val version = when {
            path[0] == "v3" -> 3
            path[1] == "distributions" -> 2
            else -> 1
        }
        val distribution = distributions[path.last()]?.takeIf { version in it.versions } ?: return 404 to ByteArray(0)
        if (version == 3 && path.size > 3 && path[2] != distribution.organizationId) return 404 to ByteArray(0)
        val json = buildJsonObject {
            put("id", distribution.id)
            put("name", "Channel ${distribution.id}")
            when (version) {
                1 -> { put("mode", "production"); put("deleted", false) }
                2 -> put("targetLatency", 3.0)
                else -> { put("organizationId", distribution.organizationId); put("deleted", false); put("targetLatency", 3.0); put("cmcd", null as String?) }
            }
            putJsonArray("endpoints") {
                for (endpoint in distribution.endpoints) add(endpointJson(version, endpoint))
            }
        }
        return 200 to json.toString().toByteArray()
    }

    private fun endpointJson(version: Int, endpoint: Endpoint): JsonObject = buildJsonObject {
        put("weight", endpoint.weight)
        when (version) {
            1 -> { put("src", src(endpoint)); put("type", if (endpoint.srcType == "hls") "hls" else "theo.live") }
            2 -> { put(if (endpoint.srcType == "hls") "hlsSrc" else "hespSrc", src(endpoint)); put("priority", endpoint.priority) }
            else -> { put("src", src(endpoint)); put("srcType", endpoint.srcType); put("priority", endpoint.priority) }
        }
    }

    private fun media(stream: Stream, path: List<String>): ByteArray {
        val now = System.currentTimeMillis()
        if (path.firstOrNull() == "manifest.json") return manifest(stream, now).toString().toByteArray()
        // <kind>/<quality>/init/<start ms> or <kind>/<quality>/cont/<index>
        val index = when (path.getOrNull(2)) {
            "init" -> path[3].toLong() / SEGMENT_MS
            "cont" -> path[3].toLong()
            else -> return ByteArray(0)
        }
        // Each segment holds only emsg boxes, with no moof or mdat, so a player gets events and
        // timing but no media samples, unlike a real fMP4 segment.
        val segment = ByteArrayOutputStream()
        if (path[2] == "init") segment.write(emsg(stream, index, "initdata", """{"index":${index + 1},"offset":0}""".toByteArray()))
        val times = ByteArrayOutputStream().also {
            DataOutputStream(it).run { writeLong(index * SEGMENT_MS); writeLong(stream.startMs + index * SEGMENT_MS); writeInt(0) }
        }
        segment.write(emsg(stream, index, "timestamps:v2", times.toByteArray()))
        return segment.toByteArray()
    }

    private fun manifest(stream: Stream, now: Long) = buildJsonObject {
        putJsonObject("availabilityDuration") { put("value", 30_000); put("scale", 1000) }
        put("creationDate", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(now)))
        put("fallbackPollRate", 1000)
        put("manifestVersion", "1.0.0")
        put("streamType", "live")
        put("activePresentation", "main")
        putJsonObject("timeSource") { put("scheme", "urn:mpeg:dash:utc:http-iso:2014"); put("url", "${url}time") }
        putJsonArray("presentations") {
            add(buildJsonObject {
                put("id", "main")
                putJsonObject("timeBounds") { put("startTime", 0); put("scale", 1000) }
                putJsonObject("currentTime") { put("value", now - stream.startMs); put("scale", 1000) }
                putJsonArray("video") {
                    add(switchingSet("video", buildJsonObject {
                        put("id", "v360"); put("codecs", "avc1.4d401e"); put("bandwidth", 800_000)
                        putJsonObject("frameRate") { put("value", 25); put("scale", 1) }
                        putJsonObject("resolution") { put("width", 640); put("height", 360) }
                    }))
                }
                putJsonArray("audio") {
                    add(JsonObject(switchingSet("audio", buildJsonObject {
                        put("id", "a128"); put("codecs", "mp4a.40.2"); put("sampleRate", 48_000); put("bandwidth", 128_000)
                    }) + mapOf("id" to JsonPrimitive("audio"), "language" to JsonPrimitive("en"))))
                }
            })
        }
    }

    private fun switchingSet(kind: String, quality: JsonObject) = buildJsonObject {
        put("tracks", JsonArray(listOf(quality)))
        put("initializationPattern", "$kind/{trackId}/init/{initId}")
        put("continuationPattern", "$kind/{trackId}/cont/{segmentId}")
    }

    /** A version-1 emsg box of the stream's scheme, at the start of segment [index]. */
    private fun emsg(stream: Stream, index: Long, value: String, message: ByteArray): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).run {
            writeInt(1 shl 24) // version 1, no flags
            writeInt(1000) // timescale
            writeLong(index * SEGMENT_MS) // presentation time
            writeInt(SEGMENT_MS.toInt()) // duration
            writeInt(index.toInt()) // id
            write("urn:theo:hesp:2020".toByteArray()); write(0)
            write(value.toByteArray()); write(0)
            write(message)
        }
        val box = ByteArrayOutputStream()
        DataOutputStream(box).run { writeInt(8 + body.size()); write("emsg".toByteArray()); write(body.toByteArray()) }
        return box.toByteArray()
    }

    override fun close() = server.stop(0)

    companion object {
        const val SEGMENT_MS = 2000L

        /** Starts a server for a run: `mvn -q -pl app exec:java -Dexec.mainClass=live.LiveServer`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LiveServer()
            server.streams["demo"] = Stream("demo")
            server.distributions["demo"] = Distribution("demo", listOf(Endpoint("demo")))
            println("Live stand-in at ${server.url}; distribution demo")
        }
    }
}
