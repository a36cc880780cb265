/*
 * Sends one HTTP request through a Cronet engine and exposes the response body as a blocking
 * InputStream. execute() builds and starts a UrlRequest, then waits on a shared ConditionVariable
 * until the CronetCallback opens it: on response start, on failure, or when redirects run out. The
 * callback hands results back through the responseInfo, exception and finished fields. The
 * returned body reads through CronetInputStream, which closes the condition, asks Cronet to fill a
 * direct buffer, and blocks again until a read completes or the request succeeds. releaseResources
 * marks the callback closed before cancelling, so late callbacks change nothing.
 */
package com.valsafen.android.internal.network.cronet

import androidx.media3.common.util.ConditionVariable

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.AbstractHTTPRequest
import com.valsafen.android.internal.network.http.flattenHttpHeaders
import com.valsafen.android.internal.network.http.getCookieHeader
import com.valsafen.android.internal.network.http.isCompressed
import com.valsafen.android.internal.network.http.storeCookiesFromHeaders
import com.valsafen.android.internal.network.http.unflattenHttpHeaders
import com.valsafen.android.internal.network.http.HttpResponse
import com.valsafen.android.internal.network.http.ResponseBody
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.MapUtils

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Fields below are written on Cronet callback threads and read on the caller's thread; each
 * handoff is ordered by opening and blocking on the operation condition.
 */
class CronetHttpRequest(
    private val cronetEngine: CronetEngine,
    dispatcher: CoroutineDispatcher,
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,
    type: RequestType = RequestType.UNKNOWN,
    subType: RequestSubType = RequestSubType.UNKNOWN,
    mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    responseType: ResponseType = ResponseType.UNKNOWN,
    connectTimeout: Int = DEFAULT_TIMEOUT_MS,
    readTimeout: Int = DEFAULT_TIMEOUT_MS,
    interceptors: List<HTTPInterceptor> = emptyList()
) : AbstractHTTPRequest(
    method = method,
    url = url,
    headers = headers,
    body = body,
    type = type,
    subType = subType,
    mediaType = mediaType,
    responseType = responseType,
    connectTimeout = connectTimeout,
    readTimeout = readTimeout,
    interceptors = interceptors,
    dispatcher = dispatcher
), HTTPRequest, AutoCloseable {

    /**
     * Both the Cronet callbacks and the upload data provider run on this executor, which comes
     * from the request's own dispatcher.
     */
    private val executor = dispatcher.asExecutor()

    /**
     * When a redirect rebuilds the request, urlRequest is replaced, but the same callback is kept.
     */
    private var callback: CronetCallback? = null
    private var urlRequest: UrlRequest? = null
    /**
     * Set by the callback or by readInternal, and rethrown by execute and readInternal after each
     * wait.
     */
    private var exception: IOException? = null

    private var responseInfo: UrlResponseInfo? = null
    /**
     * A direct buffer reused across reads; a limit of 0 marks it as holding no unread bytes.
     */
    private var readBuffer: ByteBuffer? = null
    /**
     * Set only by onSucceeded; once true, every stream read returns -1.
     */
    private var finished = false
    private val cookieHandler by lazy { defaultCookieHandler() }

    /**
     * A media3 ConditionVariable starts closed, so execute can block on it without closing it
     * first; callbacks open it and each new read closes it again.
     */
    private val operation = ConditionVariable()

    override suspend fun execute(): HttpResponse {
        val callback = CronetCallback()
        this.callback = callback
        val urlString = url.toString()
        val urlRequest = buildUrlRequest(urlString, headers)
        this.urlRequest = urlRequest
        urlRequest.start()
        val connectTimedOut: Boolean
        try {
            // Waits connectTimeout plus 5 ms, e.g. 30005 ms for the default. runInterruptible lets
            // coroutine cancellation interrupt block(), and a null result from withTimeoutOrNull
            // means the wait timed out.
            connectTimedOut = withTimeoutOrNull(connectTimeout.toLong() + 5) {
                runInterruptible {
                    operation.block()
                }
            } == null
        } catch (t: Throwable) {
            // An exception already stored by a callback takes precedence over a cancellation or
            // interruption.
            throw exception ?: t
        }
        try {
            if (connectTimedOut) {
                throw SocketTimeoutException("Timed out while connecting")
            }
        } catch (t: Throwable) {
            // If a failure arrived while the wait was timing out, the stored exception is thrown
            // instead of the timeout.
            throw exception ?: t
        }
        // The condition also opens on failure or when redirects run out, so a stored exception
        // must be checked before responseInfo is used.
        exception?.let { throw it }

        // With no stored exception, the only remaining opener is onResponseStarted, which sets
        // responseInfo before opening.
        val responseInfo = checkNotNull(responseInfo)
        val headerListMap = responseInfo.allHeaders
        val responseHeaders = flattenHttpHeaders(headerListMap)

        // Headers that describe an encoded body are dropped, so consumers do not treat the
        // streamed bytes as still encoded or expect that length.
        if (isCompressed(responseHeaders)) {
            MapUtils.remove(responseHeaders, "Content-Encoding", true)
            MapUtils.remove(responseHeaders, "Content-Length", true)
        }
        return HttpResponse(
            request = this,
            url = URL(responseInfo.url),
            headers = responseHeaders,
            status = responseInfo.httpStatusCode,
            statusText = responseInfo.httpStatusText,
            body = ResponseBody.StreamResponseBody(CronetInputStream(), ioScope)
        )
    }

    /**
     * The reason is ignored; closing always releases every resource.
     */
    override fun close(reason: String?) {
        releaseResources()
    }

    /**
     * If the app has set no default CookieHandler, the class-wide cookieManager is shared by all
     * of these requests.
     */
    private fun defaultCookieHandler(): CookieHandler {
        return CookieHandler.getDefault() ?: cookieManager
    }

    /**
     * Callers must set callback first, because the builder captures it; a rebuilt redirect request
     * reuses the same callback.
     */
    fun buildUrlRequest(urlString: String, headers: Map<String, String>): UrlRequest {
        val requestBuilder = cronetEngine.newUrlRequestBuilder(urlString, callback, executor)
        requestBuilder.setHttpMethod(method)
        for ((key, value) in headers.entries) {
            // Accept-Encoding from the caller is never forwarded; it is matched
            // case-insensitively.
            if (key.equals("Accept-Encoding", ignoreCase = true)) {
                continue
            }
            requestBuilder.addHeader(key, value)
        }
        // Cookies come from the handler only when the caller supplied no Cookie header in any
        // letter case.
        if (!MapUtils.containsKey(headers, "Cookie", true)) {
            val cookieHeader = cookieHandler.getCookieHeader(
                URL(urlString).toURI(),
                unflattenHttpHeaders(headers)
            )
            if (!cookieHeader.isNullOrEmpty()) {
                requestBuilder.addHeader("Cookie", cookieHeader)
            }
        }
        body?.let {
            requestBuilder.setUploadDataProvider(UploadDataProviders.create(it), executor)
        }
        // Lets Cronet run callbacks on its own network thread instead of dispatching them to the
        // executor.
        requestBuilder.allowDirectExecutor()
        return requestBuilder.build()
    }

    /**
     * Closing the callback first means callbacks caused by cancel() return early. Setting the
     * limit to 0 empties the buffer, so a later read starts a fresh Cronet read.
     */
    override fun releaseResources() {
        callback?.close()
        callback = null
        urlRequest?.cancel()
        urlRequest = null
        readBuffer?.limit(0)
        responseInfo = null
        exception = null
        finished = false
    }

    private fun getOrCreateReadBuffer(): ByteBuffer {
        // A new buffer gets limit 0, so hasRemaining() is false and the first stream read triggers
        // readInternal.
        return readBuffer ?: ByteBuffer.allocateDirect(DEFAULT_READ_BUFFER_SIZE).also {
            it.limit(0)
            readBuffer = it
        }
    }

    /**
     * The caller must close operation before this call. Cronet fills the buffer asynchronously,
     * and block returns false if readTimeout passes first.
     */
    private fun readInternal(buffer: ByteBuffer) {
        val urlRequest = checkNotNull(urlRequest)
        urlRequest.read(buffer)
        // Block the calling thread until the read completes
        try {
            val responseDidNotTimeOut = operation.block(readTimeout.toLong())
            if (!responseDidNotTimeOut) {
                throw SocketTimeoutException("Timed out while reading response")
            }
        } catch (e: InterruptedException) {
            // After an interruption, the abandoned shared buffer is dropped, so the next read gets
            // a fresh one and not one Cronet may still write into.
            if (buffer === readBuffer) {
                readBuffer = null
            }
            // The interrupt flag is restored, and the interruption is reported as an
            // InterruptedIOException.
            Thread.currentThread().interrupt()
            exception = InterruptedIOException()
        } catch (e: SocketTimeoutException) {
            if (buffer === readBuffer) {
                readBuffer = null
            }
            exception = e
        }

        // This also rethrows an error that onFailed stored while the read was pending.
        exception?.let { throw it }
    }

    /**
     * Every callback returns at once after close(), so cancelled or released requests cannot
     * overwrite shared state or reopen the condition.
     */
    private inner class CronetCallback : UrlRequest.Callback() {
        @Volatile
        private var closed = false
        /**
         * Counts both followed redirects and redirects that rebuild the request.
         */
        private var numberOfRedirections = 0

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            if (closed) return
            // With a limit of 20, the 21st redirect fails the request and wakes execute.
            if (numberOfRedirections >= MAX_REDIRECTS) {
                exception = IOException("Too many redirects")
                operation.open()
                return
            }
            val statusCode = info.httpStatusCode
            Logger2.v(THEO_HTTP) { "Received status code [${statusCode}], with redirection URL to [${newLocationUrl}]" }
            numberOfRedirections++
            val responseUri = URL(info.url).toURI()
            val headerListMap = info.allHeaders
            // store cookies for redirect
            cookieHandler.storeCookiesFromHeaders(responseUri, headerListMap)
            // handling for cookies
            val redirectUri = URL(newLocationUrl).toURI()
            // A POST, or any redirect with cookies for the target, is re-issued as a new request;
            // other redirects are left to Cronet.
            val cookieHeader = cookieHandler.getCookieHeader(redirectUri, headerListMap)
            // Rebuild the request so that a POST keeps its method and the cookie header is applied
            if (method == HTTP_POST || !cookieHeader.isNullOrEmpty()) {
                // The new request keeps the original request's headers, with the cookies for the
                // new location.
                val requestHeaders = headers.toMutableMap()
                cookieHeader?.let {
                    if (cookieHeader.isNotEmpty()) {
                        // Any existing Cookie header in any letter case is removed first. Because
                        // buildUrlRequest then sees a Cookie header, it does not add a second one
                        // from the handler.
                        MapUtils.remove(requestHeaders, "Cookie", true)
                        requestHeaders["Cookie"] = cookieHeader
                    }
                }
                // The old request's onCanceled is a no-op, so cancelling it wakes no one.
                urlRequest?.cancel()
                val newRequest: UrlRequest
                try {
                    newRequest = buildUrlRequest(newLocationUrl, requestHeaders)
                    urlRequest = newRequest
                } catch (e: IOException) {
                    exception = e
                    operation.open()
                    return
                }
                // The new request reports to this same callback, so execute's wait continues
                // across the redirect.
                newRequest.start()
            } else {
                // Cronet follows the redirect itself, keeping the method and headers it already
                // has.
                request.followRedirect()
            }
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) return

            // Cookie handling
            cookieHandler.storeCookiesFromHeaders(URL(info.url).toURI(), info.allHeaders)
            // responseInfo is published before opening, so execute reads it after waking.
            responseInfo = info
            operation.open()
        }

        /**
         * Cronet has advanced the buffer's position; the stream flips it before reading.
         */
        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            if (closed) return
            operation.open()
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) return
            // finished is set before opening, so the waiting reader sees it and returns -1.
            finished = true
            operation.open()
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            if (closed) return
            // A hostname resolution failure becomes UnknownHostException. Any other
            // CronetException is stored as is, since it is already an IOException.
            exception = if (error is NetworkException && error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED) {
                UnknownHostException()
            } else {
                error
            }
            operation.open()
        }

        /**
         * Cancellation comes only from release or from a redirect rebuild, and neither has a
         * waiter to wake.
         */
        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            // no operation
        }

        fun close() {
            closed = true
        }

    }

    /**
     * Closing the stream releases the whole request, including the Cronet request and the buffer
     * state.
     */
    private inner class CronetInputStream : InputStream() {
        private var singleByteArray = ByteArray(1)

        override fun close() {
            this@CronetHttpRequest.close()
        }

        override fun read(): Int {
            val result = read(singleByteArray)
            return when (result) {
                -1 -> -1
                else -> singleByteArray[0].toInt() and 0xFF
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) { // The caller is asking for zero bytes, so return immediately without creating or reading from the buffer
                return 0
            }

            // Ensure we have a buffer and that some data is ready to read from it
            val currentBuffer = getOrCreateReadBuffer()
            // A completed request has no data left: every read after the end returns -1, not the
            // bytes still standing in the cleared buffer.
            if (finished) {
                return -1
            }
            if (!currentBuffer.hasRemaining()) {
                // No data is ready to read.
                operation.close()
                // clear() resets position to 0 and the limit to capacity, so Cronet writes from
                // the start of the 64 KiB buffer.
                currentBuffer.clear()
                readInternal(currentBuffer)

                // The request has completed, so there is no more data to read.
                if (finished) {
                    return -1
                }

                // There should be data ready to read in the buffer.
                currentBuffer.flip()
                // Fails with IllegalStateException if a read completed without adding any bytes.
                check(currentBuffer.hasRemaining())
            }

            // Read as much data as possible
            val readLength = minOf(currentBuffer.remaining(), length)
            currentBuffer.get(buffer, offset, readLength)
            return readLength
        }
    }

    companion object {
        private const val THEO_HTTP = "THEO_HTTP"
        /**
         * 30 seconds, used for both connect and read timeouts unless the caller passes others.
         */
        private const val DEFAULT_TIMEOUT_MS = 30000
        /**
         * 65536 bytes, the most a single Cronet read can deliver into the buffer.
         */
        private const val DEFAULT_READ_BUFFER_SIZE = 64 * 1024
        private const val MAX_REDIRECTS = 20
        private const val HTTP_POST = "POST"
        // Kept by the client's requests when the app sets no default CookieHandler
        private val cookieManager = CookieManager()
    }
}
