/*
 * Holds one hostname verifier that passes every check to the default HttpsURLConnection verifier,
 * looked up at each call, so a default installed later still applies.
 */
package com.valsafen.android.internal.network.urlconnection

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal object HostnameVerification {

    val hostNameVerifier = defaultHostNameVerifier()

    private fun defaultHostNameVerifier(): HostnameVerifier {
        return object : HostnameVerifier {
            override fun verify(hostname: String, session: SSLSession): Boolean {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            }
        }
    }

}
