/*
 * Adapts Android's HttpEngine, available from API 34, to the HTTPClient interface. One engine is
 * built with QUIC enabled and handed, together with the IO dispatcher, to an HttpEngineRequest for
 * each call. The companion provider keeps the first client it creates, so all later callers share
 * the same engine.
 */
package com.valsafen.android.internal.network.httpengine

import android.content.Context
import android.net.http.HttpEngine
import androidx.annotation.RequiresApi
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.HTTPClient
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@RequiresApi(34)
internal class HttpEngineClient(context: Context) : HTTPClient {

    private val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Built once per client; enabling QUIC lets HTTP/3 be used where the server supports it.
     */
    private val httpEngine: HttpEngine = HttpEngine.Builder(context).apply {
        setEnableQuic(true)
    }.build()

    companion object : HTTPClient.Provider {

        private var instance: HttpEngineClient? = null

        override fun getSharedInstance(context: Context): HTTPClient {
            // Using the application context keeps the cached client from holding a short-lived
            // context. Later calls return the first instance and ignore their own context
            // argument.
            return instance ?: HttpEngineClient(context.applicationContext).also { instance = it }
        }

    }

    /**
     * Builds and returns an HttpEngineRequest, passing every argument through as given, including
     * timeouts and interceptors.
     */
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
    ) = HttpEngineRequest(
        httpEngine = httpEngine,
        dispatcher = dispatcher,
        method = method,
        url = url,
        headers = headers,
        body = body,
        type = type,
        subType = subType,
        mediaType = mediaType,
        responseType = responseType,
        connectTimeout = connectTimeout,
        readTimeout = readTimeout,
        interceptors = interceptors
    )
}
