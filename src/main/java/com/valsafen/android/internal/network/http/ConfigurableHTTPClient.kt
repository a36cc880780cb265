/*
 * HTTPClient variant whose HTTPClientOptions, such as useHttpEngine (true by default), can be read
 * and replaced.
 */
package com.valsafen.android.internal.network.http

interface ConfigurableHTTPClient: HTTPClient {

    data class HTTPClientOptions(val useHttpEngine: Boolean = true) {
        override fun toString(): String = "Options(useHttpEngine=$useHttpEngine)"
    }
    var options: HTTPClientOptions

}
