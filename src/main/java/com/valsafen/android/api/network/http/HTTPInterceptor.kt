/*
 * Both callbacks are suspend functions, so an interceptor may call other suspending code while
 * handling a request or response.
 */
package com.valsafen.android.api.network.http

/**
 * Sees every request before it is sent and every response before the player reads it. Both
 * callbacks do nothing unless overridden.
 */
interface HTTPInterceptor {
    suspend fun onRequest(request: InterceptableHTTPRequest) {}

    suspend fun onResponse(response: InterceptableHTTPResponse) {}
}
