/*
 * Describes one request: method, URL, headers, body and both timeouts can be reassigned, while the
 * four type fields are read-only.
 */
package com.valsafen.android.api.network.http

import java.net.URL

/**
 * An HTTP request of the player; timeouts are in milliseconds.
 */
interface HTTPRequest {
    var method: String
    var url: URL
    var headers: Map<String, String>
    var body: ByteArray?
    val type: RequestType
    val subType: RequestSubType
    val mediaType: RequestMediaType
    val responseType: ResponseType
    var connectTimeout: Int
    var readTimeout: Int
}
