package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.HTTPResponse
import kotlinx.coroutines.flow.Flow
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * An HTTP response.
 *
 * @property body the response body
 */
public class HttpResponse(

    /**
     * The request that returned this response.
     */
    override val request: HTTPRequest,

    /**
     * The requested URL resolved after perhaps following redirects.
     */
    override val url: URL,

    /**
     * The response headers.
     */
    override val headers: Map<String, String>,

    /**
     * Response status code.
     */
    override val status: Int,

    /**
     * Response status line.
     */
    override val statusText: String?,

    body: ResponseBody,

    ) : HTTPResponse {

    /**
     * Helps us to make sure we can only read the body once.
     */
    private var body: ResponseBody? = body

    /**
     * Retrieve the body as a byte array.
     *
     * @return the body bytes
     * @throws IllegalStateException if body has already been retrieved
     */
    public suspend fun getBody(): ByteArray =
        body?.let {
            // The body is cleared before it is read, so a second call throws even if this read
            // fails.
            this.body = null
            it.toByteArray()
        } ?: throw IllegalStateException("Response body already consumed")

    /**
     * Retrieve the body as a byte array flow.
     *
     * @param bufferSize the size of the flow buffer
     * @return flow
     * @throws IllegalStateException if body has already been retrieved
     */
    public fun getBodyAsFlow(bufferSize: Int = BUFFER_SIZE): Flow<ByteArray> =
        body?.let {
            // Cleared before converting, so after any getter has been called, every later getter
            // throws, including `toInterceptable`.
            this.body = null
            it.toFlow(bufferSize)
        } ?: throw IllegalStateException("Response body already consumed")

    /**
     * Retrieve the body as an input stream.
     *
     * @param bufferSize the size of the read buffer
     * @return input stream
     * @throws IllegalStateException if body has already been retrieved
     */
    @Throws(IOException::class)
    public fun getBodyAsStream(bufferSize: Int = BUFFER_SIZE): InputStream =
        body?.let {
            this.body = null
            it.toInputStream(bufferSize)
        } ?: throw IllegalStateException("Response body already consumed")

    /**
     * Convert to an interceptable response.
     *
     * @return an [InterceptableResponse]
     */
    internal fun toInterceptable(): InterceptableResponse =
        InterceptableResponse(
            request = request,
            url = url,
            headers = headers.toMutableMap(),
            status = status,
            statusText = statusText,
            body = body?.let {
                // Ownership of the body moves to the interceptable response, and the body getters
                // of this response throw from then on.
                this.body = null
                it
            } ?: throw IllegalStateException("Response body already consumed")
        )

}
