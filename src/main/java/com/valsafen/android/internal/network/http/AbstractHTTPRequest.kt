/*
 * Base class for single-use HTTP requests; each subclass supplies execute, releaseResources and
 * close(cause). open runs on ioScope and passes a copy of the request through each interceptor. It
 * then uses a response preloaded by update, or else calls execute, and passes that response
 * through the interceptors before returning it. update may run before open to rewrite the request
 * fields and set a canned response.
 */
package com.valsafen.android.internal.network.http

import android.util.Log
import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class AbstractHTTPRequest(
    override var method: String,
    override var url: URL,
    override var headers: Map<String, String>,
    override var body: ByteArray? = null,
    override val type: RequestType = RequestType.UNKNOWN,
    override val subType: RequestSubType = RequestSubType.UNKNOWN,
    override val mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    override val responseType: ResponseType = ResponseType.UNKNOWN,
    override var connectTimeout: Int = CONNECT_TIMEOUT_IN_MS,
    override var readTimeout: Int = READ_TIMEOUT_IN_MS,
    private val interceptors: List<HTTPInterceptor> = listOf(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : HTTPRequest, AutoCloseable {

    /**
     * Built on the constructor's dispatcher (IO by default); open runs in it, and response bodies
     * built by update stream on it.
     */
    val ioScope = CoroutineScope(dispatcher)

    private var response: HttpResponse? = null
    /**
     * Set by the first open and never cleared, so a second open fails with the
     * IllegalStateException thrown by error().
     */
    private var opened: Boolean = false

    override fun close() {
        // Closing through AutoCloseable passes no cause to the subclass close.
        close(null);
    }

    abstract fun releaseResources()
    abstract fun close(cause: String? = null)


    @Throws(IOException::class)
    suspend fun open(): HttpResponse {
        // async followed by await moves the work onto ioScope's dispatcher while the caller
        // suspends until the response or exception arrives.
        return ioScope.async {
            if (opened) {
                error("Request is already opened")
            }
            opened = true

            if (interceptors.isNotEmpty()) {
                // Interceptors work on a copy of the current fields and are called in list order;
                // finish receives this request and runs before execute.
                val request = InterceptableRequest(
                    method,
                    url,
                    headers,
                    body,
                    type,
                    subType,
                    mediaType,
                    responseType,
                    connectTimeout,
                    readTimeout
                )

                interceptors.forEach { it.onRequest(request) }
                request.finish(this@AbstractHTTPRequest)

                if (Logger2.isTagEnabled("THEO_HTTP")) {
                    val message = "Opening [$method] connection to [$url] - headers: $headers"
                    Log.v("THEO_HTTP", message)
                    Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", message)
                }
            }

            // A response supplied through update() takes the place of a real request
            val response = this@AbstractHTTPRequest.response ?: execute()

            // Without interceptors the response is returned as is, with no conversion.
            if (interceptors.isEmpty()) {
                return@async response
            }

            try {
                val interceptableResponse = response.toInterceptable()
                interceptors.forEach { it.onResponse(interceptableResponse) }
                return@async interceptableResponse.finish()

            } catch (error: Exception) {
                // If the conversion or an interceptor throws, subclass resources are released
                // before the exception propagates, because the caller gets no response to close.
                releaseResources()
                throw error
            }
        }.await()

    }

    abstract suspend fun execute(): HttpResponse

    fun update(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray? = null,
        response: CompleteHTTPResponse? = null,
        connectTimeout: Int,
        readTimeout: Int
    ) {
        this.method = method
        this.url = url
        this.headers = headers
        this.body = body
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout

        // A null response clears any earlier one, so the next open calls execute; otherwise it is
        // wrapped with a stream over its body on ioScope.
        this.response = response?.let {
            HttpResponse(
                it.request,
                it.url,
                it.headers,
                it.status,
                it.statusText,
                ResponseBody.StreamResponseBody(it.body.inputStream(), ioScope)
            )
        }

    }
}
