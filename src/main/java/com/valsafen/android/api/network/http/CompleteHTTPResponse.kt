/*
 * Adds the whole body, as bytes, to the fields of an HTTP response.
 */
package com.valsafen.android.api.network.http

/**
 * A response with its whole body, as an interceptor hands it to [InterceptableHTTPRequest.respondWith].
 */
interface CompleteHTTPResponse : HTTPResponse {
    val body: ByteArray
}
