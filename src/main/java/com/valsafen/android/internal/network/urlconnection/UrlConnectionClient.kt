/*
 * Supplies one lazily created client whose request method only packages its arguments into a new
 * UrlConnectionRequest, leaving that request's dispatcher at its default. Nothing is sent until
 * the request is executed. The provider hands out the same shared instance for any context.
 */
package com.valsafen.android.internal.network.urlconnection

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient.HTTPClientOptions
import com.valsafen.android.internal.network.http.HTTPClient
import java.net.URL

internal class UrlConnectionClient private constructor() : ConfigurableHTTPClient {

    companion object UrlConnectionClientProvider: HTTPClient.Provider {

        /**
         * Created on first access and reused after that; create() builds a separate client each
         * time it is called.
         */
        @get:JvmName("sharedInstance")
        private val instance: UrlConnectionClient by lazy { create() }

        fun create(): UrlConnectionClient {
            return UrlConnectionClient()
        }

        fun getInstance() = instance

        // -- Provider

        override fun getSharedInstance(context: Context): HTTPClient {
            // The context is unused, so every caller gets the same client.
            return getInstance()
        }

    } // object UrlConnectionClientProvider


    /**
     * Default options stay in place, because the setter below discards any value assigned to it.
     */
    private var _options = HTTPClientOptions()

    // Options are fixed; assigned values are ignored.
    override var options: HTTPClientOptions
        get() {
            return _options
        }
        set(value) {

        }

    override fun request(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray?,
        type: RequestType,
        subType: RequestSubType,
        mediaType: RequestMediaType,
        responseType: ResponseType,
        connectTimeout: Int,
        readTimeout: Int,
        interceptors: List<HTTPInterceptor>
    ):UrlConnectionRequest {
        // Each call yields a fresh request with its own connection and its own redirect count.
        return UrlConnectionRequest(
            method,
            url,
            headers,
            body,
            type,
            subType,
            mediaType,
            responseType,
            connectTimeout,
            readTimeout,
            interceptors
        )
    }

}
