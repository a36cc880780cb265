/*
 * Posts one encoded CMCD event body to a single endpoint through the provider's network layer.
 */
package com.valsafen.android.internal.cmcd

import android.util.Log
import com.valsafen.android.api.cmcd.CMCDEndpointConfiguration
import com.valsafen.android.internal.util.Logger2
import java.net.URL

internal class SendEventToEndpointLambda(val provider: CmcdProvider, private val endpoint: CMCDEndpointConfiguration, private val headers: Map<String, String>, private val body: String, private val eventName: String) {
    suspend operator fun invoke() {
        val url = URL(endpoint.url)
        val req = provider.network.createInterceptableRequest("POST", url, headers, body.toByteArray())

        try {
            // Any exception from opening the request is caught here; it is logged when the tag is
            // enabled and otherwise ignored, so the caller never sees it.
            req.open()
        } catch (e: Exception) {
            if (Logger2.isTagEnabled("THEO_CMCD")) {
                val message = "Error sending CMCD event $eventName: ${e.message}"
                Log.e("THEO_CMCD", message)
                Logger2.dispatchLog(Log.ERROR, "THEO_CMCD", message)
            }
        }
    }
}
