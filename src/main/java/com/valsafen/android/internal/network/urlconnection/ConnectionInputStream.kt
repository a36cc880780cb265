/*
 * Buffers a response stream with a 64 KiB buffer; closing it first disconnects the owning
 * request's connection, then closes the stream.
 */
package com.valsafen.android.internal.network.urlconnection

import java.io.BufferedInputStream
import java.io.InputStream

internal class ConnectionInputStream(
    stream: InputStream,
    private val request: UrlConnectionRequest,
) : BufferedInputStream(stream, 64 * 1024) {

    override fun close() {
        this.request.connection?.disconnect()
        super.close()
    }
}
