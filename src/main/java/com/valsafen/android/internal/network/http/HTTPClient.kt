/*
 * Contract for creating HTTP requests: request returns an AbstractHTTPRequest built from the given
 * fields and defaults, and Provider hands out a shared client for a Context.
 */
package com.valsafen.android.internal.network.http

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import java.net.URL

interface HTTPClient {

    fun request(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray? = null,
        type: RequestType = RequestType.UNKNOWN,
        subType: RequestSubType = RequestSubType.UNKNOWN,
        mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
        responseType: ResponseType = ResponseType.UNKNOWN,
        connectTimeout: Int = CONNECT_TIMEOUT_IN_MS,
        readTimeout: Int = READ_TIMEOUT_IN_MS,
        interceptors: List<HTTPInterceptor> = listOf()
    ): AbstractHTTPRequest


    interface Provider {
        fun getSharedInstance(context: Context): HTTPClient
    }
}
