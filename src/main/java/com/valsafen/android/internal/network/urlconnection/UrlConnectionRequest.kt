/*
 * Performs one HTTP(S) exchange over HttpURLConnection. execute opens and configures the
 * connection, then buildResponse stores the response cookies, handles redirects the connection did
 * not follow by re-running execute with a new URL, and wraps the body stream. The connection field
 * is shared state: openConnection sets it, redirect handling reads it, and it is disconnected on
 * failure, by releaseResources, or when the body stream is closed.
 */
package com.valsafen.android.internal.network.urlconnection

import android.util.Log
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.AbstractHTTPRequest
import com.valsafen.android.internal.network.http.flattenHttpHeaders
import com.valsafen.android.internal.network.http.HttpResponse
import com.valsafen.android.internal.network.http.ResponseBody
import com.valsafen.android.internal.network.http.SslContextProvider
import com.valsafen.android.internal.network.http.getCookieHeader
import com.valsafen.android.internal.network.http.storeCookiesFromHeaders
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.containsKey
import com.valsafen.android.internal.util.get
import com.valsafen.android.internal.util.remove
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.CoroutineDispatcher

internal class UrlConnectionRequest(
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,
    type: RequestType = RequestType.UNKNOWN,
    subType: RequestSubType = RequestSubType.UNKNOWN,
    mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    responseType: ResponseType = ResponseType.UNKNOWN,
    connectTimeout: Int = 30000,
    readTimeout: Int = 30000,
    interceptors: List<HTTPInterceptor> = emptyList(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) : AbstractHTTPRequest(
    method,
    url,
    headers,
    body,
    type,
    subType,
    mediaType,
    responseType,
    connectTimeout,
    readTimeout,
    interceptors,
    dispatcher
), HTTPRequest, AutoCloseable {

    /**
     * Holds the current connection. A redirect replaces it with the connection for the new URL.
     */
    internal var connection: HttpURLConnection? = null

    /**
     * Counts the redirects handled by hand across the recursive execute calls of this request.
     */
    private var numberOfRedirections: Int = 0
    private var runningRequestJob: Job? = null

    /**
     * Resolved at first use: the process-wide default handler if one is set, otherwise the
     * companion's CookieManager, which all these requests share.
     */
    private val cookieHandler: CookieHandler by lazy { defaultCookieHandler() }

    override suspend fun execute(): HttpResponse {
        try {
            // runInterruptible lets coroutine cancellation interrupt a thread that is blocked in
            // connect or in the body upload.
            val connection = runInterruptible { openConnection() }
            return buildResponse(connection)
        } catch (t: Exception) {
            // Reads the field, so the connection opened last is dropped before the error is
            // rethrown.
            connection?.disconnect()
            throw t
        }
    }

    override fun close(cause: String?) {
        runningRequestJob?.cancel("request closed with cause: $cause")
    }

    override fun releaseResources() {
        connection?.disconnect()
    }

    private suspend fun buildResponse(connection:HttpURLConnection): HttpResponse {
        // Cookies are stored first, so a redirect's cookies go with the redirected request.
        cookieHandler.storeCookiesFromHeaders(connection.url.toURI(), connection.headerFields)
        // A non-null result is the redirected request's response, and it is returned in place of
        // this one.
        handleRedirectionIfNeeded(connection.headerFields)?.let { return it }

        val responseHeaders = flattenHttpHeaders(connection.headerFields)
        val contentEncoding = responseHeaders.get(
            "Content-Encoding",
            true
        ) ?: "identity"
        // A missing Content-Encoding counts as identity. With gzip, both headers are dropped and
        // the body is unzipped, because the decoded length differs. With br, the encoding header
        // and raw bytes are kept but Content-Length is still removed.
        val remainEncode = contentEncoding == "identity"
        val remainGzip = contentEncoding.equals("gzip", true)
        val decodeGzipStream = remainGzip
        if (remainGzip) {
            responseHeaders.remove("Content-Encoding", true)
        }
        if (!remainEncode) {
            responseHeaders.remove("Content-Length", true)
        }
        val realUrl = connection.url
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        // Error responses supply their body through errorStream; it is used first so non-2xx
        // bodies are still readable. An error without a body has none, and its inputStream throws:
        // it is read as empty.
        val inputStream = connection.errorStream
            ?: if (responseCode >= 400) java.io.ByteArrayInputStream(ByteArray(0)) else connection.inputStream
        // Each response gets a fresh Job joined to ioScope, so cancelling it through close stops
        // only this body's scope.
        runningRequestJob = Job()
        val child =
            CoroutineScope(ioScope.coroutineContext + runningRequestJob!!)
        val wrapped =
            if (decodeGzipStream)
                GZIPInputStream(inputStream)
            else
                inputStream
        // Wrapping the stream in ConnectionInputStream ties the connection's lifetime to the body:
        // closing the stream disconnects it.
        val responseBody = ResponseBody.StreamResponseBody(
            ConnectionInputStream(wrapped, this),
            child
        )
        return HttpResponse(
            this,
            realUrl,
            responseHeaders,
            responseCode,
            responseMessage,
            responseBody
        )
    }

    private suspend fun handleRedirectionIfNeeded(
        headers: Map<String, List<String>>
    ): HttpResponse? {
        // Reads the field, which openConnection set to the connection being handled.
        val code = connection?.responseCode ?: return null
        // The connection follows redirects itself, so only 3xx responses it did not follow reach
        // this point.
        if (code !in 300 until 400) {
            return null
        }
        // After 20 manual redirects, the 3xx response itself is returned.
        if (numberOfRedirections >= MAX_NUMBER_OF_REDIRECTIONS) {
            return null
        }
        val location = headers.get("Location", true) ?: return null
        // Only the first Location value is used; without one, the 3xx response is returned as it
        // is.
        val locationUrl = location.firstOrNull() ?: return null
        if (Logger2.isTagEnabled("THEO_HTTP")) {
            val message = "Received status code [$code], with redirection URL to [$locationUrl]"
            Log.v("THEO_HTTP", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", message)
        }
        numberOfRedirections++
        url = URL(url, locationUrl)
        return execute()
    }

    private fun openConnection(): HttpURLConnection {
        // This only creates the connection object; no network traffic happens until connect below.
        val connection = url.openConnection()

        // Set SSL params.
        val urlConnection = when (connection) {
            is HttpsURLConnection -> connection.apply {
                // Without a shared SSL context, the connection keeps its default socket factory.
                val sslContext = SslContextProvider.getSharedInstance(null)
                if (sslContext != null) {
                    sslSocketFactory = sslContext.socketFactory
                }
                hostnameVerifier = HostnameVerification.hostNameVerifier
            }
            is HttpURLConnection -> {
                connection
            }
            else -> {
                throw IllegalArgumentException(
                    "Unsupported protocol [${url.protocol}], Only Http(s) is supported."
                )
            }
        }

        // Set HTTP options.
        urlConnection.apply {
            requestMethod = method
            useCaches = true
            connectTimeout = this@UrlConnectionRequest.connectTimeout
            readTimeout = this@UrlConnectionRequest.readTimeout
            instanceFollowRedirects = true
        }

        // Add HTTP Headers.
        headers.forEach {
            // addRequestProperty appends, so a key that is already present gets a second value
            // instead of being replaced.
            urlConnection.addRequestProperty(it.key, it.value)
        }

        // If no cookie header was set, manually handle cookies using the CookieHandler.
        if (!headers.containsKey("Cookie", true)) {
            // A Cookie header from the caller, in any letter case, turns off stored cookies
            // entirely; the stored header is added only when it is non-empty.
            val cookieHeader = cookieHandler.getCookieHeader(
                url.toURI(),
                urlConnection.requestProperties
            )
            if (!cookieHeader.isNullOrEmpty()) {
                urlConnection.addRequestProperty("Cookie", cookieHeader)
            }
        }
        // Stored before connecting, so a failing connect or write can still be disconnected in
        // execute.
        this.connection = urlConnection
        // Set HTTP Body
        val body = body
        if (body != null) {
            urlConnection.doOutput = true
            // Fixed-length streaming sends body.size as the Content-Length and avoids buffering
            // the body; an empty array sends a zero-length body.
            urlConnection.setFixedLengthStreamingMode(body.size)
            urlConnection.connect()
            // use closes the output stream after writing, which ends the upload before the
            // response is read.
            urlConnection.outputStream.use {
                it.write(body)
            }
        } else {
            urlConnection.connect()
        }
        return urlConnection
    } // fun openConnection()

    companion object {

        private const val MAX_NUMBER_OF_REDIRECTIONS = 20

        // Kept by the client's requests when the app sets no default CookieHandler
        private val cookieManager = CookieManager()

        private fun defaultCookieHandler(): CookieHandler {
            return CookieHandler.getDefault() ?: cookieManager
        }

    } // companion object

} // class UrlConnectionRequest
