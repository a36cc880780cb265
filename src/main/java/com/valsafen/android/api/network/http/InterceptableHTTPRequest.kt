/*
 * Adds respondWith, which takes a CompleteHTTPResponse whose body is already whole.
 */
package com.valsafen.android.api.network.http

/**
 * A request that an interceptor may change, or answer itself with [respondWith] so that it is
 * never sent.
 */
interface InterceptableHTTPRequest : HTTPRequest {
    fun respondWith(response: CompleteHTTPResponse)
}
