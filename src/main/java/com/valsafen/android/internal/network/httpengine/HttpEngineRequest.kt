/*
 * Runs one HTTP request through Android's HttpEngine and exposes the response as a blocking input
 * stream. execute builds and starts a UrlRequest whose RequestCallback records response info, a
 * failure or completion in shared fields, then opens the operation condition variable that the
 * caller blocks on. Redirects are either followed in place or restarted as a fresh UrlRequest
 * carrying cookies. After the headers arrive, ResponseInputStream issues one engine read at a time
 * into a 64 KiB direct buffer, closing the condition before each read and waiting for a callback
 * to reopen it. releaseResources cancels the request and silences late callbacks.
 */
package com.valsafen.android.internal.network.httpengine

import android.net.http.HttpEngine
import android.net.http.HttpException
import android.net.http.NetworkException
import android.net.http.UrlRequest
import android.net.http.UrlResponseInfo
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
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
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Timeouts are in milliseconds: connectTimeout bounds the wait in execute for the first outcome,
 * readTimeout bounds each single engine read of the body.
 */
@RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
internal class HttpEngineRequest(
    private val httpEngine: HttpEngine,
    dispatcher: CoroutineDispatcher,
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
) : AbstractHTTPRequest(
    method, url, headers, body, type, subType, mediaType, responseType, connectTimeout,
    readTimeout, interceptors, dispatcher
), HTTPRequest, AutoCloseable {

    /**
     * Engine callbacks and the upload provider are dispatched through this executor, built from
     * the same dispatcher the request uses.
     */
    private val executor: Executor = dispatcher.asExecutor()
    /**
     * Created anew in each execute and shared by every UrlRequest built during that run, including
     * ones restarted after a redirect; buildUrlRequest fails while it is null.
     */
    private var callback: RequestCallback? = null
    /**
     * The request currently running; replaced when a redirect restarts the request, and the target
     * of every read and cancel.
     */
    private var urlRequest: UrlRequest? = null
    private var responseInfo: UrlResponseInfo? = null
    /**
     * Holds a failure from the callback or from a read; execute and readInternal throw it after
     * waking, and it stays set until releaseResources clears it.
     */
    private var exception: IOException? = null
    /**
     * Reused across reads; its position-to-limit range holds bytes the engine delivered that have
     * not yet been copied out.
     */
    private var readBuffer: ByteBuffer? = null
    /**
     * Set only by onSucceeded; once true, every stream read returns -1.
     */
    private var finished: Boolean = false
    /**
     * Resolved on first use, so a default CookieHandler installed after construction but before
     * the first cookie lookup is still used.
     */
    private val cookieHandler by lazy { defaultCookieHandler() }
    /**
     * Handoff between callback and reader: callbacks open it to signal news, and the reader closes
     * it before each engine read so an earlier open state is not taken as this read's result.
     */
    internal val operation = ConditionVariable()

    companion object {
        // Kept by the client's requests when the app sets no default CookieHandler
        private val cookieManager = CookieManager()
        private fun defaultCookieHandler(): CookieHandler = CookieHandler.getDefault() ?: cookieManager
    }

    /**
     * One instance serves all UrlRequests of a single execute, so the redirect count carries
     * across requests restarted after a redirect.
     */
    inner class RequestCallback: UrlRequest.Callback {

        /**
         * Volatile because close runs on the reading thread while callbacks run on the executor;
         * once set, each callback returns without touching shared state.
         */
        @Volatile
        private var closed = false
        private var numberOfRedirections = 0

        fun close() {
            closed = true
        }

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            if (closed) {
                return
            }
            // With 20 redirects already counted, the next one fails the request and wakes the
            // waiting execute, which throws this exception.
            if (numberOfRedirections >= 20) {
                exception = IOException("Too many redirects")
                operation.open()
                return
            }
            val httpStatusCode = info.httpStatusCode
            if (Logger2.isTagEnabled("THEO_HTTP")) {
                val message = "Received status code [$httpStatusCode], with redirection URL to [$newLocationUrl]"
                Log.v("THEO_HTTP", message)
                Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", message)
            }
            numberOfRedirections++
            val uri = URL(info.url).toURI()
            val headers = info.headers.asMap
            val cookieManager = cookieHandler
            cookieManager.storeCookiesFromHeaders(uri, headers)
            val cookies = cookieHandler.getCookieHeader(URL(newLocationUrl).toURI(), headers)
            // A POST, or a redirect that needs cookies, cannot go through followRedirect; a new
            // request is started with the original request's headers instead.
            if (method == "POST" || (cookies != null && cookies.isNotEmpty())) {
                // Starts from the original request headers, not those of earlier hops; a Cookie
                // header given by the caller is replaced case-insensitively by the computed one.
                val flattenedHeaders = this@HttpEngineRequest.headers.toMutableMap()
                if (cookies != null && cookies.isNotEmpty()) {
                    MapUtils.remove(flattenedHeaders, "Cookie", ignoreCase = true)
                    flattenedHeaders["Cookie"] = cookies
                }
                // Redirects with cookies require a new UrlRequest
                val newRequest = try {
                    // The previous request is cancelled before its replacement is built;
                    // onCanceled does nothing, so this does not wake the waiter.
                    urlRequest?.cancel()
                    buildUrlRequest(newLocationUrl, flattenedHeaders).also { urlRequest = it }
                } catch (e: IOException) {
                    exception = e
                    return
                }
                newRequest.start()
            } else {
                request.followRedirect()
            }
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) {
                return
            }
            // Store cookies from "set-cookies" in the cookie manager
            cookieHandler.storeCookiesFromHeaders(URL(info.url).toURI(), info.headers.asMap)
            // responseInfo is assigned before operation opens, so execute finds it set once its
            // wait returns.
            responseInfo = info
            operation.open()
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            if (closed) {
                return
            }
            // The engine has already written the data into the buffer passed to read, advancing
            // its position; the reader flips it after waking.
            operation.open()
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) {
                return
            }
            // finished is set before opening so the reader reports end of stream instead of
            // flipping an empty buffer.
            finished = true
            operation.open()
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: HttpException) {
            if (closed) {
                return
            }
            // A hostname resolution failure becomes UnknownHostException so callers can tell it
            // apart; any other error is stored as given.
            exception = if (
                error is NetworkException &&
                error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
            ) {
                UnknownHostException()
            } else {
                error
            }
            operation.open()
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            // Do nothing.
        }
    }

    /**
     * Blocks until the first outcome: response headers, a failure or the redirect limit. The wait
     * is connectTimeout plus 5 ms, so the default 30000 gives 30005 ms before
     * SocketTimeoutException. Coroutine cancellation interrupts the blocked wait through
     * runInterruptible.
     */
    override suspend fun execute(): HttpResponse {
        callback = RequestCallback()
        val urlString = url.toString()

        urlRequest = buildUrlRequest(urlString, headers).also { it.start() }

        try {
            withTimeoutOrNull(connectTimeout.toLong() + 5) {
                runInterruptible {
                    operation.block()
                }
            } ?: throw SocketTimeoutException("Timed out while connecting")
        } catch (e: Throwable) {
            // Prefer the error reported by the callback over the failure of the wait itself
            throw exception ?: e
        }

        // A failure reported in time also opens operation, so it is thrown here after the wait
        // returns normally.
        exception?.let { throw it }

        // When no exception was recorded, the wait ended through onResponseStarted; checkNotNull
        // turns a missing value into IllegalStateException.
        val info = checkNotNull(responseInfo)
        val responseHeaders = flattenHttpHeaders(info.headers.asMap)

        // The engine hands back decoded bytes, so the encoding and length headers no longer
        // describe the body and are dropped.
        if (isCompressed(responseHeaders)) {
            MapUtils.remove(responseHeaders, "Content-Encoding", ignoreCase = true)
            MapUtils.remove(responseHeaders, "Content-Length", ignoreCase = true)
        }

        return HttpResponse(
            request = this,
            url = URL(info.url),
            headers = responseHeaders,
            status = info.httpStatusCode,
            statusText = info.httpStatusText,
            body = ResponseBody.StreamResponseBody(ResponseInputStream(), ioScope)
        )
    }

    /**
     * Copies every header except Accept-Encoding, which is left to the engine. Stored cookies are
     * added only when the headers carry no Cookie header, checked case-insensitively, so an
     * explicit Cookie header wins.
     */
    fun buildUrlRequest(urlString: String, headers: Map<String, String>): UrlRequest {
        val callback = checkNotNull(callback)
        val urlRequestBuilder = httpEngine.newUrlRequestBuilder(urlString, executor, callback)
        urlRequestBuilder.setHttpMethod(method)

        for ((k, v) in headers) {
            if (k.equals("Accept-Encoding", ignoreCase = true)) {
                continue
            }
            urlRequestBuilder.addHeader(k, v)
        }

        if (!MapUtils.containsKey(headers, "Cookie", ignoreCase = true)) {
            val headerMap = unflattenHttpHeaders(headers)
            val cookies = cookieHandler.getCookieHeader(URL(urlString).toURI(), headerMap)
            if (cookies != null && cookies.isNotEmpty()) {
                urlRequestBuilder.addHeader("Cookie", cookies)
            }
        }

        // The body is uploaded from memory through ByteArrayUploadProvider on the same executor.
        body?.let { body ->
            urlRequestBuilder.setUploadDataProvider(ByteArrayUploadProvider(body), executor)
        }

        urlRequestBuilder.setDirectExecutorAllowed(true)

        return urlRequestBuilder.build()
    }

    override fun close(cause: String?) {
        releaseResources()
    }

    /**
     * Closing the callback first keeps late callbacks from reopening operation or rewriting fields
     * after they are reset. A zero limit leaves nothing to copy while the buffer itself is kept
     * for reuse.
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

    /**
     * Allocates one 65536-byte direct buffer on first use; its zero limit makes it read as empty,
     * which sends the first read to the engine.
     */
    private fun getOrCreateReadBuffer(): ByteBuffer {
        return readBuffer ?: run {
            // The read buffer is initially empty.
            ByteBuffer.allocateDirect(64 * 1024).apply {
                limit(0)
                readBuffer = this
            }
        }
    }

    @Throws(IOException::class)
    private fun readInternal(buffer: ByteBuffer) {
        // Asks the engine to fill the buffer, then waits up to readTimeout ms for onReadCompleted,
        // onSucceeded or onFailed to open operation.
        checkNotNull(urlRequest).read(buffer)

        try {
            if (!operation.block(readTimeout.toLong())) {
                throw SocketTimeoutException("Timed out while reading response")
            }
        } catch (e: InterruptedException) {
            // The engine may still hold the buffer of a read that did not finish, so dropping it
            // makes the next read allocate a new one rather than reuse it.
            if (buffer === readBuffer) {
                // This is the buffer that we created, so null it.
                readBuffer = null
            }
            // Restores the interrupt flag cleared by the caught exception and reports the
            // interruption as an InterruptedIOException.
            Thread.currentThread().interrupt()
            exception = InterruptedIOException()
        } catch (e: SocketTimeoutException) {
            if (buffer === readBuffer) {
                // This is the buffer that we created, so null it.
                readBuffer = null
            }
            exception = e
        }

        // Also throws a failure that onFailed recorded during this read.
        exception?.let { throw it }
    }

    /**
     * Turns the engine's callback-driven reads into a pull-style InputStream over readBuffer.
     */
    inner class ResponseInputStream: InputStream() {

        private val singleByteArray = ByteArray(1)

        override fun close() {
            // Closing the stream closes the whole request, cancelling any engine read still
            // pending.
            this@HttpEngineRequest.close()
        }

        override fun read(): Int {
            // Masking maps the signed byte to 0..255, so a byte of -1 returns 255 and is not taken
            // for end of stream.
            return if (read(singleByteArray) != -1) {
                singleByteArray[0].toInt() and 0xFF
            } else {
                -1
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) {
                return 0
            }
            var readBuffer = getOrCreateReadBuffer()
            // A completed request has no data left: every read after the end returns -1, not the
            // bytes still standing in the cleared buffer.
            if (finished) {
                return -1
            }
            if (!readBuffer.hasRemaining()) {
                // Fill readBuffer with more data from the callback.
                operation.close()
                readBuffer.clear()
                readInternal(readBuffer)
                if (finished) {
                    // We've read all of the data.
                    return -1
                }
                // flip turns the bytes the engine wrote into the readable range; check fails if a
                // read completed with no bytes.
                readBuffer.flip()
                check(readBuffer.hasRemaining())
            }

            // Read as much as we can from current read buffer into output buffer.
            val bytesRead = minOf(readBuffer.remaining(), length)
            // For example, with 16384 bytes buffered and a request for 8192, 8192 are copied and
            // the rest serve the next call without another engine read.
            readBuffer.get(buffer, offset, bytesRead)
            return bytesRead
        }
    }
}
