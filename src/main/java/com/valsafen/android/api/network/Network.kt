/*
 * Adds and removes the HTTPInterceptor objects through which the player's requests and responses
 * pass.
 */
package com.valsafen.android.api.network

import com.valsafen.android.api.network.http.HTTPInterceptor

/**
 * The player's network API: every HTTP request of the player passes the interceptors added here.
 */
interface Network {
    fun addHTTPInterceptor(interceptor: HTTPInterceptor)

    fun removeHTTPInterceptor(interceptor: HTTPInterceptor)
}
