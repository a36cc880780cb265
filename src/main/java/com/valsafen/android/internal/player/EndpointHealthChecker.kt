package com.valsafen.android.internal.player

import android.util.Log
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.util.Logger2
import java.io.IOException
import java.net.URL

/*
 The Endpoint Health Checker performs a fetch request on the provided endpoint.
 If a 2xx response is received, the endpoint is said to be healthy.
 A 403 response means invalid security; any other response or an I/O error means the endpoint is not healthy.
 */

internal class EndpointHealthChecker(
    private val network: NetworkManager
) {

    /**
    Returns ONLINE if a 2xx response is received, INVALID_SECURITY for a 403 response,
    and OFFLINE for any other response or when the request fails with an I/O error.
     */
    suspend fun fetchEndpointStatus(src: String): EndpointStatus {
        return try {
            // A malformed src makes URL throw MalformedURLException, which is an IOException and
            // so ends up as OFFLINE.
            val request = network.createInterceptableRequest(
                "GET",
                URL(src),
                HashMap(),
                null,
                RequestType.MANIFEST
            )
            val response = request.open()
            val status = response.status
            if (Logger2.isTagEnabled("THEO_Live")) {
                val message: String = "Endpoint response code = " + status + " src: " + src
                Log.d("THEO_Live", message)
                Logger2.dispatchLog(Log.DEBUG, "THEO_Live", message)
            }
            // Only 2xx counts as online; redirects, other 4xx and 5xx all become OFFLINE.
            if (status in 200..299) {
                // Healthy endpoint
                EndpointStatus.ONLINE
            } else if (status == 403) {
                // 403 is singled out so callers can report a security failure instead of retrying
                // other endpoints as if this one were down.
                EndpointStatus.INVALID_SECURITY
            } else {
                // Unhealthy endpoint
                EndpointStatus.OFFLINE
            }
        } catch (e: IOException) {
            if (Logger2.isTagEnabled("THEO_Live")) {
                val message: String =
                    "Error fetching endpoint " + src + ": " + e.message
                Log.w("THEO_Live", message)
                Logger2.dispatchLog(Log.WARN, "THEO_Live", message)
            }
            EndpointStatus.OFFLINE
        }
    }

    suspend fun checkEndpointHealth(endpoint: Endpoint): EndpointStatus {
        // A Millicast source takes priority over every other source and is never fetched.
        if (endpoint.millicastSrc != null) {
            // Millicast endpoints are not checked; assume online.
            if (Logger2.isTagEnabled("THEO_Live")) {
                val message: String = "Millicast endpoint assumed online."
                Log.v("THEO_Live", message)
                Logger2.dispatchLog(Log.VERBOSE, "THEO_Live", message)
            }
            return EndpointStatus.ONLINE
        }
        // Sources are tried in order: HESP, then HLS, then HLS MPEG-TS; only the first non-null
        // one is checked.
        var src: String? = endpoint.hespSrc
        if (src == null) {
            src = endpoint.hlsSrc
        }
        if (src == null) {
            src = endpoint.hlsMpegTsSrc
        }
        if (src == null) {
            // With no fetchable source, a DAI asset key alone counts as online without a request.
            if (endpoint.daiAssetKey != null) {
                return EndpointStatus.ONLINE
            } else {
                return EndpointStatus.OFFLINE
            }
        }
        return fetchEndpointStatus(src)
    }
}
