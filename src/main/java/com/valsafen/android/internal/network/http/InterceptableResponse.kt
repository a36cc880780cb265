/*
 * Holds a response that interceptors may edit, then freezes it into an HttpResponse. The setters,
 * onBody and onChunk all check the lock first, and finish sets it, so every edit must come before
 * finish, and finish succeeds only once. Body interceptors are chained lazily: each registration
 * wraps the current body flow, so interceptors run in registration order when the final body is
 * collected, not when they are registered.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.BodyInterceptor
import com.valsafen.android.api.network.http.ChunkInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import com.valsafen.android.internal.util.toByteArray
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class InterceptableResponse(
    override val request: HTTPRequest,
    url: URL,
    headers: Map<String, String>,
    status: Int,
    statusText: String?,
    private val body: ResponseBody
) : InterceptableHTTPResponse {

    /**
     * Set only by finish; once true, every setter and interceptor registration throws.
     */
    private var locked = false

    /**
     * Null until the first onBody or onChunk call; afterwards it holds the outermost wrapper of
     * the body, which finish uses in place of the raw body.
     */
    private var bodyFlow: Flow<ByteArray>? = null

    override var headers: Map<String, String> = headers
        @Throws(IllegalStateException::class)
        set(value) {
            checkNotLocked()
            field = value
        }

    override var status: Int = status
        @Throws(IllegalStateException::class)
        set(value) {
            checkNotLocked()
            field = value
        }

    override var statusText: String? = statusText
        @Throws(IllegalStateException::class)
        set(value) {
            checkNotLocked()
            field = value
        }

    override var url: URL = url
        @Throws(IllegalStateException::class)
        set(value) {
            checkNotLocked()
            field = value
        }

    fun checkNotLocked() {
        if (locked) {
            throw IllegalStateException("Cannot modify response after response interceptor has returned")
        }
    }

    @Throws(IllegalStateException::class)
    internal fun finish(): HttpResponse {
        if (!locked) {
            locked = true
            // With no interceptor registered, the original body is passed through unchanged;
            // otherwise the wrapped flow keeps the original body's scope.
            return HttpResponse(
                request = request,
                url = url,
                headers = headers,
                status = status,
                statusText = statusText,
                body = bodyFlow?.let { ResponseBody.FlowResponseBody(it, body.scope) } ?: body
            )
        } else {
            throw IllegalStateException("Response has already been consumed")
        }
    }

    // Buffers the whole body so the interceptor can replace it at once.
    @Throws(IllegalStateException::class)
    override fun onBody(bodyInterceptor: BodyInterceptor) {
        checkNotLocked()
        // The first registration turns the raw body into a flow of 65536-byte pieces; later ones
        // build on the flow left by the previous registration.
        val previousBody = bodyFlow ?: body.toFlow(65536).also { bodyFlow = it }
        bodyFlow = flow {
            // Joins every upstream chunk, including output from earlier chunk interceptors, so the
            // whole body is held in memory and emitted downstream as one array.
            val bodyBytes = previousBody.toByteArray()
            val newBytes = bodyInterceptor.onBody(bodyBytes)
            emit(newBytes)
        }
    }

    @Throws(IllegalStateException::class)
    override fun onChunk(chunkInterceptor: ChunkInterceptor) {
        checkNotLocked()
        val previousBody = bodyFlow ?: body.toFlow(65536).also { bodyFlow = it }
        // Example: onChunk(a) then onBody(b) passes each piece through a, then joins all the
        // pieces for b.
        bodyFlow = ChunkInterceptFlow(previousBody, chunkInterceptor)
    }

}
