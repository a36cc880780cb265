/*
 * A read-only view of a DRM server's reply, linked back to the request that produced it.
 */
package com.valsafen.android.api.contentprotection

/**
 * The response of a DRM server to a [Request].
 */
interface Response {
    val request: Request
    val url: String
    val status: Int
    val statusText: String
    val headers: Map<String, String>
    val body: ByteArray
}
