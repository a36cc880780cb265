/*
 * Feeds a fixed byte array to the platform HTTP engine as an upload body, copying it into the
 * engine's buffers in order. The position cursor advances on read, and rewind resets it to zero so
 * that a retried upload resends from the start.
 */
package com.valsafen.android.internal.network.httpengine

import android.net.http.UploadDataProvider
import android.net.http.UploadDataSink
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.min

internal class ByteArrayUploadProvider(private val data: ByteArray) : UploadDataProvider() {

    private var position = 0

    override fun getLength(): Long {
        return data.size.toLong()
    }

    @Throws(IOException::class)
    override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
        // With 100 bytes left and a 64-byte buffer, 64 bytes are copied now and 36 on the next
        // read.
        val length = min(byteBuffer.remaining(), data.size - position)
        byteBuffer.put(data, position, length)
        position += length
        uploadDataSink.onReadSucceeded(false)
    }

    @Throws(IOException::class)
    override fun rewind(uploadDataSink: UploadDataSink) {
        position = 0
        uploadDataSink.onRewindSucceeded()
    }
}
