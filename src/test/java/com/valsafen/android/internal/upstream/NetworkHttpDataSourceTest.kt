/*
 * Exercises data sources from NetworkDataSourceFactory against a LocalServer. A full read's
 * transfer listener must see every byte. A read from position 4 gets the whole body from the
 * server. A 404 must surface as InvalidResponseCodeException with its status and body, and an
 * unparsable URI must fail with an IOException. Each read goes through the read helper, which
 * opens, drains and closes its own source. The server is closed after each test.
 */
package com.valsafen.android.internal.upstream

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.TransferListener
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.network.reply
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource.NetworkDataSourceFactory
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkHttpDataSourceTest {

    private val server = LocalServer()
    private val factory = NetworkDataSourceFactory(NetworkManager(null, ContextNetworkFactory(RuntimeEnvironment.getApplication())))

    @After
    fun stop() = server.close()

    /**
     * Close sits in finally, so the source is closed even when opening succeeded but reading
     * throws.
     */
    private fun read(source: DataSource, spec: DataSpec): String {
        source.open(spec)
        try {
            return String(DataSourceUtil.readToEnd(source))
        } finally {
            source.close()
        }
    }

    @Test
    fun theDataSourceReadsOverTheNetworkStack() {
        // The server ignores Range, as some do
        server.on("/media") { it.reply(200, "0123456789") }
        server.on("/gone") { it.reply(404, "gone") }
        val transferred = mutableListOf<Int>()
        val source = factory.createDataSource()
        source.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                transferred += bytesTransferred
            }
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        })
        assertEquals("0123456789", read(source, DataSpec(Uri.parse(server.url("/media").toString()))))
        // The body is ten characters long, so the listener's byte counts must add up to 10,
        // however the bytes were split into chunks.
        assertEquals(10, transferred.sum())

        // From position 4 on a 200 answer: the first 4 bytes are skipped; the raw bytes go to a
        // listener that takes them.
        val fromFour = factory.createDataSource().apply { addTransferListener(HespMeterBackend()) }
        val spec = DataSpec.Builder().setUri(server.url("/media").toString()).setPosition(4).build()
        // The server answers 200 with all ten bytes, so the source itself must drop the first
        // four: "0123456789" read from offset 4 leaves "456789".
        assertEquals("456789", read(fromFour, spec))
        // The position still goes out as the open-ended header bytes=4-, even though the server
        // disregards it.
        assertEquals(listOf("bytes=4-"), server.received.last().headers["Range"])

        val error = assertThrows(InvalidResponseCodeException::class.java) {
            factory.createDataSource().open(DataSpec(Uri.parse(server.url("/gone").toString())))
        }
        // Both the status and the body of the error answer are kept on the exception.
        assertEquals(listOf(404, "gone"), listOf(error.responseCode, String(error.responseBody)))
        assertThrows(IOException::class.java) { factory.createDataSource().open(DataSpec(Uri.parse("not a url"))) }
    }
}
