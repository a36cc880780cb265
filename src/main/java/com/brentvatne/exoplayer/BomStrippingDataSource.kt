/*
 * Wraps an HTTP source so that open() reads up to three bytes ahead and either drops them when
 * they are the mark or keeps them in head, which read() serves before going back to upstream. The
 * Factory wraps each upstream source it creates, and every other call passes straight to upstream.
 */
package com.brentvatne.exoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

/**
 * Reads an HTTP source and drops a UTF-8 byte order mark (EF BB BF) at the start of the response,
 * which some servers put before a manifest or playlist. Any other bytes pass unchanged.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class BomStrippingDataSource(private val upstream: HttpDataSource) : DataSource {
    /** The first bytes, read ahead to look for the mark, still to be handed on. */
    private var head = ByteArray(0)
    /**
     * Index of the next byte of head to hand out, and read serves head until this reaches
     * head.size.
     */
    private var headRead = 0

    override fun open(dataSpec: DataSpec): Long {
        val length = upstream.open(dataSpec)
        // Reset on every open, so a reopened source never replays bytes from an earlier request.
        head = ByteArray(0)
        headRead = 0
        // Only the start of a resource can hold the mark.
        if (dataSpec.position != 0L) return length
        val first = ByteArray(BOM.size)
        var count = 0
        // A read may return fewer bytes than asked, so this loops until it has three bytes or
        // reaches end of input. A shorter body, for example two bytes, stays whole in head.
        while (count < first.size) {
            val n = upstream.read(first, count, first.size - count)
            if (n == C.RESULT_END_OF_INPUT) break
            count += n
        }
        if (first.contentEquals(BOM)) {
            // The length shrinks by the three dropped bytes, so 100 becomes 97, and an unknown
            // length stays unknown.
            return if (length == C.LENGTH_UNSET.toLong()) length else length - BOM.size
        }
        head = first.copyOf(count)
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (headRead < head.size) {
            val n = minOf(length, head.size - headRead)
            System.arraycopy(head, headRead, buffer, offset, n)
            headRead += n
            return n
        }
        return upstream.read(buffer, offset, length)
    }

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = upstream.close()

    class Factory(private val upstreamFactory: HttpDataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = BomStrippingDataSource(upstreamFactory.createDataSource())
    }

    private companion object {
        val BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    }
}
