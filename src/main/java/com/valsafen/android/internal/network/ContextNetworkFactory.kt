/*
 * Picks one of three HTTP back ends from the options and the device's platform support, then
 * forwards every request to the client that back end's provider shares. The chosen client sits in
 * a mutable field that is set at construction and replaced only when `options` is assigned a value
 * that differs from the current one. Each `request` call reads that field, so requests made after
 * an options change go to the newly selected back end. Selection tries HttpEngine, then Cronet,
 * then URLConnection.
 */
package com.valsafen.android.internal.network

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import android.util.Log

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.cronet.CronetHttpClient.CronetClientProvider
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient.HTTPClientOptions
import com.valsafen.android.internal.network.http.HTTPClient
import com.valsafen.android.internal.network.httpengine.HttpEngineClient
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClient
import com.valsafen.android.internal.util.Logger2

import java.net.URL

internal class ContextNetworkFactory @JvmOverloads constructor(
    private val context: Context,
    options: HTTPClientOptions = HTTPClientOptions(),
) : ConfigurableHTTPClient {

    private var client = selectProvider(options)
        .getSharedInstance(context)

    override var options: HTTPClientOptions = options
        set(value) {
            // Assigning equal options keeps the current client instead of selecting and fetching a
            // provider again.
            if (field == value) return
            field = value
            client = selectProvider(value)
                .getSharedInstance(context)
        }

    fun selectProvider(options: HTTPClientOptions): HTTPClient.Provider {
        // HttpEngine needs the flag, SDK R or newer, and an S extension version of at least 7. For
        // example, with the flag on, SDK 34 and extension 7, HttpEngineClient is chosen.
        val canUseHttpEngine = options.useHttpEngine &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7
        if (canUseHttpEngine) {
            if (Logger2.isTagEnabled("THEO_HTTP")) {
                Log.v("THEO_HTTP", "Using HttpEngine")
                Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using HttpEngine")
            }
            return HttpEngineClient
        }
        // Cronet is gated by the same `useHttpEngine` flag, so a false flag skips both engines and
        // goes straight to URLConnection.
        val canUseCronet = options.useHttpEngine && CronetClientProvider.isAvailable(context)
        if (canUseCronet) {
            if (Logger2.isTagEnabled("THEO_HTTP")) {
                Log.v("THEO_HTTP", "Using CronetEngine")
                Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using CronetEngine")
            }
            return CronetClientProvider
        }
        if (Logger2.isTagEnabled("THEO_HTTP")) {
            Log.v("THEO_HTTP", "Using URLConnection")
            Logger2.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using URLConnection")
        }
        // Reached when the flag is off, or when neither HttpEngine nor an enabled Cronet provider
        // is usable.
        return UrlConnectionClient
    }

    /**
     * Passes every argument unchanged to whichever client is current at the time of the call.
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
    ) = client.request(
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
        interceptors = interceptors,
    )
}
