/*
 * Read-only view of a response: status code, nullable status text, headers and the request it
 * answers.
 */
package com.valsafen.android.api.network.http

import java.net.URL

/**
 * An HTTP response: [url] is the one reached after redirects.
 */
interface HTTPResponse {
    val request: HTTPRequest
    val url: URL
    val headers: Map<String, String>
    val status: Int
    val statusText: String?
}
