package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import java.net.URL

/**
 * Interceptable request.
 *
 * This request object is used for interception.
 * After the interceptor returns, its values are copied into the original request
 * (method, url, headers, body, response and timeouts).
 *
 * To change the request before the request is sent, new values can be assigned
 * directly to the mutable properties and will be copied after the interceptor returns.
 *
 * When returning a response directly from an interceptor, call [respondWith].
 * That response will be returned to the player instead of sending a request.
 *
 * @property method Required. Request method
 * @property url Required. URL that the request is directed at
 * @property headers Required. Request headers.
 * @property body The body of the request if there is one.
 * @property type request type
 * @property subType request sub-type
 * @property mediaType request media type
 * @property responseType expected response type
 */
internal class InterceptableRequest(
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,

    override val type: RequestType = RequestType.UNKNOWN,
    override val subType: RequestSubType = RequestSubType.UNKNOWN,
    override val mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    override val responseType: ResponseType = ResponseType.UNKNOWN,

    connectTimeout: Int = 30 * 1000,
    readTimeout: Int = 30 * 1000
) : InterceptableHTTPRequest {

    /**
     * Whether the request is locked (interceptor has completed).
     */
    private var locked: Boolean = false

    /**
     * An optional completed response.
     */
    private var response: CompleteHTTPResponse? = null

    /**
     * Request method.
     */
    public override var method: String = method
        @Throws(IllegalStateException::class)
        set(value) {
            // The check runs before the assignment, so a rejected write leaves the old value. Only
            // reassignment is guarded; the map is kept as passed, not copied.
            ensureNotLocked()
            field = value
        }

    /**
     * URL that the request is directed at.
     */
    override var url: URL = url
        @Throws(IllegalStateException::class)
        set(value) {
            ensureNotLocked()
            field = value
        }

    /**
     * Request headers.
     */
    override var headers: Map<String, String> = headers
        @Throws(IllegalStateException::class)
        set(value) {
            ensureNotLocked()
            field = value
        }

    /**
     * The body of the request if there is one.
     */
    override var body: ByteArray? = body
        @Throws(IllegalStateException::class)
        set(value) {
            ensureNotLocked()
            field = value
        }

    /**
     * Connection timeout in milliseconds.
     */
    override var connectTimeout: Int = connectTimeout
        /**
         * The constructor default is 30 * 1000 = 30,000 ms, which is 30 seconds.
         */
        @Throws(IllegalStateException::class)
        set(value) {
            ensureNotLocked()
            field = value
        }

    /**
     * Read timeout in milliseconds.
     */
    override var readTimeout: Int = readTimeout
        @Throws(IllegalStateException::class)
        set(value) {
            ensureNotLocked()
            field = value
        }


    /**
     * Ensure that the request is not locked.
     *
     * @throws IllegalStateException if the request is locked (interceptor has completed)
     */
    fun ensureNotLocked() {
        if (locked) {
            throw IllegalStateException("Cannot modify request after request interceptor has returned")
        }
    }

    /**
     * Finish interception and lock the request to prevent further modification.
     *
     * @param request the request to be updated
     * @throws IllegalStateException if the request is locked (interceptor has completed)
     */
    internal fun finish(request: AbstractHTTPRequest) {
        // Finishing twice throws, so the original request is updated at most once.
        if (locked) {
            throw IllegalStateException("Request has already been consumed")
        }
        // Locked before updating, so every setter and `respondWith` throws from here on, even if
        // `update` itself fails.
        locked = true
        // `response` is null unless the interceptor called `respondWith`.
        request.update(method, url, headers, body, response, connectTimeout, readTimeout)
    }

    /**
     * When returning a response directly from an interceptor, call this method.
     * That response will be returned to the player instead of sending a request.
     *
     * @param response the response to return
     * @throws IllegalStateException if the request is locked (interceptor has completed)
     */
    @Throws(IllegalStateException::class)
    override fun respondWith(response: CompleteHTTPResponse) {
        // Allowed any number of times before `finish`, and the last response given wins.
        ensureNotLocked()
        this.response = response
    }

}
