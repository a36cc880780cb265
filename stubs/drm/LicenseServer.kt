// Stand-in for the DRM vendors' licence servers, which can't be had: an HTTP server on this
// machine. A licence request gets "licence:" and the challenge it carries (or [answer]'s text),
// unless its query asks for an error with `status=`. Tests start it and point the licence URLs at
// it; the hosts the integrations name stay their defaults and are never called.
package drm

import android.net.Uri
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenseServer(private val answer: (String) -> String = { "licence:$it" }) : AutoCloseable {
    class Received(val method: String, val path: String, val headers: Headers, val body: String)

    /** Every request, in order, and its query. */
    val received = CopyOnWriteArrayList<Received>()
    val queries = CopyOnWriteArrayList<Uri>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = String(exchange.requestBody.readBytes())
            received += Received(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders, body)
            val uri = Uri.parse(exchange.requestURI.toString()).also { queries += it }
            // A request to /lic?status=403 gets status 403 and the body "refused". Without status,
            // it gets 200 and answer's text for the request body, which for a body of abc is
            // licence:abc by default.
            val status = uri.getQueryParameter("status")?.toInt() ?: 200
            val reply = (if (status == 200) answer(body) else "refused").toByteArray()
            exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
            exchange.responseBody.write(reply)
            exchange.close()
        }
        server.start()
    }

    fun url(path: String) = "http://${server.address.hostString}:${server.address.port}$path"

    override fun close() = server.stop(0)
}
