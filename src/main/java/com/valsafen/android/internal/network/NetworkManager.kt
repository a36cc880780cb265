package com.valsafen.android.internal.network

import com.valsafen.android.api.network.Network
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient.HTTPClientOptions
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClient

import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Implementation of the [Network] interface.
 *
 * This class keeps track of the configured interceptors and the [ConfigurableHTTPClient] used to
 * create HTTP Requests.
 */
class NetworkManager internal constructor(
    configuration: NetworkConfiguration? = null,
    private val client: ConfigurableHTTPClient = UrlConnectionClient.getInstance(),
) : Network {

    /**
     * A null configuration selects the HttpEngine-capable client, because useHttpEngine falls back
     * to true. Every assignment pushes fresh options to the client.
     */
    var configuration: NetworkConfiguration? = null
        set(value) {
            field = value
            client.options = HTTPClientOptions(value?.useHttpEngine ?: true)
        }

    /**
     * A copy-on-write list lets interceptors be added or removed while requests are copying it,
     * with no locking.
     */
    private val interceptors = CopyOnWriteArrayList<HTTPInterceptor>()

    init {
        // Goes through the setter so the client options are applied right away
        this.configuration = configuration
    }

    override fun addHTTPInterceptor(interceptor: HTTPInterceptor) {
        // Duplicates are kept, so an interceptor added twice runs twice for each request.
        interceptors.add(interceptor)
    }

    override fun removeHTTPInterceptor(interceptor: HTTPInterceptor) {
        // Removes only the first matching entry. An interceptor that was never added is ignored.
        interceptors.remove(interceptor)
    }

    /**
     * Creates a new AbstractHTTPRequest. The request receives a snapshot of all the HTTPInterceptors
     * registered to this NetworkManager.
     */
    fun createInterceptableRequest(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray? = null,
        type: RequestType = RequestType.UNKNOWN,
        subType: RequestSubType = RequestSubType.UNKNOWN,
        mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
        responseType: ResponseType = ResponseType.UNKNOWN,
        connectTimeout: Int = 30_000,
        readTimeout: Int = 30_000,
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
        interceptors = CopyOnWriteArrayList(interceptors),
    )
}
