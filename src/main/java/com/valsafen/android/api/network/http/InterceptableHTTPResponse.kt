/*
 * Makes url, headers, status and statusText writable by overriding them as var; onBody and onChunk
 * each take an interceptor for the body.
 */
package com.valsafen.android.api.network.http

import java.net.URL

/**
 * A response that an interceptor may change: its fields, and its body whole ([onBody]) or chunk by
 * chunk ([onChunk]).
 */
interface InterceptableHTTPResponse : HTTPResponse {
    override var url: URL
    override var headers: Map<String, String>
    override var status: Int
    override var statusText: String?

    fun onBody(bodyInterceptor: BodyInterceptor)

    fun onChunk(chunkInterceptor: ChunkInterceptor)
}
