/*
 * Supplies an HTTPClient backed by a Cronet engine with QUIC enabled, and wraps each request in a
 * CronetHttpRequest that receives the engine and the IO dispatcher. The companion object acts as
 * the provider: it creates one client from the application context on first use and returns that
 * cached client afterwards. `isAvailable` reports whether the Cronet classes are present and
 * whether an enabled provider other than the fallback exists, so callers check it before asking
 * for the shared instance.
 */
package com.valsafen.android.internal.network.cronet

import android.content.Context

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.HTTPClient

import java.net.URL

import kotlinx.coroutines.Dispatchers

import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

class CronetHttpClient(context: Context) : HTTPClient {

    private val dispatcher = Dispatchers.IO
    /**
     * One engine is built per client and shared by every request that client creates.
     */
    private val cronetEngine = CronetEngine.Builder(context)
        .enableQuic(true)
        .build()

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
    ): CronetHttpRequest {
        // The engine and dispatcher are passed along with the caller's arguments, which are not
        // changed.
        return CronetHttpRequest(
            cronetEngine = cronetEngine,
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

    companion object CronetClientProvider : HTTPClient.Provider {
        private var instance: CronetHttpClient? = null

        /**
         * The application context is stored, not the caller's context. Once an instance exists,
         * the context passed to later calls is ignored.
         */
        override fun getSharedInstance(context: Context): HTTPClient =
            instance ?: CronetHttpClient(context.applicationContext)
                .also { instance = it }

        /**
         * Checks if CronetEngine is available on this device.
         * Availability depends on whether the app has the CronetProvider class and if it can find
         * an enabled provider other than the fallback provider.
         */
        fun isAvailable(context: Context): Boolean {
            try {
                // If the provider isn't available, this'll throw a ClassNotFoundException
                Class.forName("org.chromium.net.CronetProvider")
            } catch (e: ClassNotFoundException) {
                return false
            }
            val providers = CronetProvider.getAllProviders(context)
            // The fallback provider does not count. If only the fallback is enabled, or the only
            // other provider is disabled, this returns false.
            return providers.any { it.name != CronetProvider.PROVIDER_NAME_FALLBACK && it.isEnabled }
        }
    }
}
