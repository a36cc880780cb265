/*
 * Test HTTP server helper. on registers a handler for a path prefix that first records the request
 * and then lets the test answer it. reply writes a status, headers and body to the exchange. Tests
 * read received to check what was actually sent over the wire.
 */
package com.valsafen.android.internal.network

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** An HTTP server on the loopback address and a free port; it keeps every request it gets. */
class LocalServer(val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)) : AutoCloseable {
    /**
     * The request body is read in full and kept as text.
     */
    class Received(val method: String, val path: String, val headers: Headers, val body: String)

    /**
     * Handlers run on server threads while the test thread reads this list, hence a copy-on-write
     * list.
     */
    val received = CopyOnWriteArrayList<Received>()

    init {
        server.start()
    }

    /**
     * Uses https when the server is an HttpsServer, and the port the server actually bound.
     */
    fun url(path: String) = URL(if (server is com.sun.net.httpserver.HttpsServer) "https" else "http", server.address.hostString, server.address.port, path)

    fun on(path: String, answer: (HttpExchange) -> Unit) {
        // HttpServer matches contexts by path prefix, so a path like "/media/" catches every file
        // below it.
        server.createContext(path) { exchange ->
            received += Received(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders, String(exchange.requestBody.readBytes()))
            answer(exchange)
            // Closing after answer ends the exchange even if answer wrote nothing.
            exchange.close()
        }
    }

    /**
     * Stops without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}

fun HttpExchange.reply(status: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
    // length.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
