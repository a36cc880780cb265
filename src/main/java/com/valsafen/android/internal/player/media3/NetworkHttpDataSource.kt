/*
 * Implements a Media3 HttpDataSource that sends each request through NetworkManager's
 * interceptable requests instead of opening a connection itself. open() merges the header sources
 * and adds Range and Accept-Encoding headers. It maps DataSpecMetadata to a request type, subtype
 * and media type, then blocks until the request opens and checks the status code. It then sets up
 * the body stream and discards leading bytes when the server ignored the range. read() pulls from
 * that stream, capped by the length worked out in open(). close() releases the stream and request
 * and ends the transfer, so calls must follow open, read, close.
 */
package com.valsafen.android.internal.player.media3

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.TransferListener
import com.google.common.net.HttpHeaders
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.network.http.AbstractHTTPRequest
import com.valsafen.android.internal.network.http.HttpResponse
import com.valsafen.android.internal.upstream.BytesReceivedListener
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.get
import com.valsafen.android.internal.util.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL

/**
 * Per-transfer state is held in plain mutable fields with no locking, so one instance serves one
 * transfer at a time. defaultRequestProperties come from the factory and have the lowest header
 * precedence in open().
 */
class NetworkHttpDataSource(
    private val network: NetworkManager,
    private val defaultRequestProperties: HttpDataSource.RequestProperties
) : HttpDataSource {

    /**
     * Each createDataSourceInternal call builds a fresh source that shares the factory's
     * NetworkManager and default properties.
     */
    class NetworkDataSourceFactory(private val network: NetworkManager) : HttpDataSource.BaseFactory() {
        override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
            return NetworkHttpDataSource(network, defaultRequestProperties)
        }
    }

    /**
     * Set through setRequestProperty; these override the defaults but are themselves overridden by
     * the DataSpec's own headers.
     */
    private val requestProperties: HttpDataSource.RequestProperties = HttpDataSource.RequestProperties()

    private var dataSpec: DataSpec? = null
    /**
     * Replaced on each response that open() receives; every header maps to a one-element list
     * because the response exposes one value per name.
     */
    private var responseHeaders: Map<String, List<String>> = mutableMapOf()

    private val listeners: ArrayList<TransferListener> = ArrayList()
    /**
     * Holds only the listeners that opted in through supportsBytesReceived; when it is non-empty,
     * open() wraps the body so these listeners see raw buffers.
     */
    private val bytesReceivedListeners: ArrayList<BytesReceivedListener> = ArrayList()

    private var httpRequest: AbstractHTTPRequest? = null
    private var responseCode: Int = 0
    private var responseUri: Uri? = null
    private var inputStream: InputStream? = null
    /**
     * True from onTransferStart until close(), so onTransferEnd fires once per started transfer.
     */
    private var opened = false

    /**
     * Counts bytes handed out by read() and is checked against bytesToRead, which is the expected
     * total or C.LENGTH_UNSET when unknown.
     */
    private var bytesRead: Long = 0
    private var bytesToRead: Long = 0

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        // A matching listener is also kept in listeners, so it receives both the regular transfer
        // callbacks and raw buffers.
        if (transferListener is BytesReceivedListener && (transferListener as BytesReceivedListener).supportsBytesReceived()) {
            bytesReceivedListeners.add(transferListener)
        }
    }

    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }

    override fun close() {
        try {
            if (inputStream != null) {
                inputStream!!.close()
            }
        } catch (e: IOException) {
            // The wrapped exception needs a DataSpec, so this path expects open() to have run
            // first.
            throw HttpDataSource.HttpDataSourceException(
                e,
                checkNotNull(dataSpec),
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_CLOSE
            )
        } finally {
            // The finally block runs even when closing the stream throws, so the request is still
            // released and the end event still fires.
            inputStream = null
            closeHttpRequest()

            if (opened) {
                opened = false
                for (listener: TransferListener in listeners) {
                    listener.onTransferEnd(this, checkNotNull(dataSpec), true)
                }
            }
        }
    }


    override fun getResponseCode(): Int {
        return responseCode
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return responseHeaders
    }

    override fun getUri(): Uri? {
        // Prefers the response URL stored by open(), falls back to the requested URI, and gives
        // null before the first open.
        return if (responseUri != null) responseUri else (if (dataSpec != null) dataSpec!!.uri else null)
    }

    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        // The instance can be reopened after close, so stale counters would otherwise cap the new
        // transfer.
        bytesRead = 0
        bytesToRead = 0

        for (listener: TransferListener in listeners) {
            listener.onTransferInitializing(this, dataSpec, true)
        }

        val requestHeaders = HashMap<String, String>()
        // Later putAll calls win: a header set in the defaults, the properties and the DataSpec
        // ends up with the DataSpec's value.
        requestHeaders.putAll(defaultRequestProperties.snapshot)
        requestHeaders.putAll(requestProperties.snapshot)
        requestHeaders.putAll(dataSpec.httpRequestHeaders)
        // Without metadata the range stays as requested and every classification below falls to
        // UNKNOWN or its default.
        val dataSpecMetadata = if (dataSpec.customData is DataSpecMetadata) (dataSpec.customData as DataSpecMetadata) else null

        // Generate the range header.
        val dataSpecLength: Long =
            if (dataSpec.position != 0L && dataSpec.length == C.LENGTH_UNSET.toLong()
                && dataSpecMetadata?.replaceOpenEndedByteRange == true
            ) BufferConstants.MAX_SAFE_INTEGER else dataSpec.length
        // buildRangeRequestHeader returns null for position 0 with an unset length, so no Range is
        // sent then. With position 1000, an unset length and replaceOpenEndedByteRange, the open
        // "bytes=1000-" becomes a closed range ending at 1000 + 2^53 - 2.
        val rangeHeader = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpecLength)
        if (rangeHeader != null) {
            requestHeaders[HttpHeaders.RANGE] = rangeHeader
        }
        requestHeaders[HttpHeaders.ACCEPT_ENCODING] =
            if (dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) "gzip" else "identity"

        // Map the DataSpec type to the request type and subtype.
        var requestType: RequestType
        var requestSubType: RequestSubType = RequestSubType.UNKNOWN
        // Initialization data is the only case that sets a subtype; all other cases keep UNKNOWN.
        when (dataSpecMetadata?.dataType) {
            C.DATA_TYPE_MEDIA_INITIALIZATION -> {
                requestType = RequestType.SEGMENT
                requestSubType = RequestSubType.INITIALIZATION_SEGMENT
            }

            C.DATA_TYPE_MEDIA -> requestType = RequestType.SEGMENT
            C.DATA_TYPE_MANIFEST -> requestType = RequestType.MANIFEST
            C.DATA_TYPE_DRM -> requestType = RequestType.CONTENT_PROTECTION
            else -> requestType = RequestType.UNKNOWN
        }
        var requestMediaType: RequestMediaType
        requestMediaType = when (dataSpecMetadata?.trackType) {
            C.TRACK_TYPE_AUDIO -> RequestMediaType.AUDIO
            C.TRACK_TYPE_VIDEO -> RequestMediaType.VIDEO
            C.TRACK_TYPE_TEXT -> RequestMediaType.TEXT
            C.TRACK_TYPE_IMAGE -> RequestMediaType.IMAGE
            else -> RequestMediaType.UNKNOWN
        }

        // The response type is always UNKNOWN here; only the request side is classified.
        val request = network.createInterceptableRequest(
            dataSpec.getHttpMethodString(),
            URL(dataSpec.uri.toString()),
            requestHeaders,
            dataSpec.httpBody,
            requestType,
            requestSubType,
            requestMediaType,
            ResponseType.UNKNOWN
        )
        httpRequest = request

        // Logs the merged headers and query both to logcat and through Logger2's dispatcher, and
        // only when that tag is enabled.
        if (Logger2.isTagEnabled("THEO_CMCD")) {
            val message =
                "HTTP request headers: $requestHeaders | HTTP query parameters: ${dataSpec.uri.query}"
            Log.v("THEO_CMCD", message)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_CMCD", message)
        }

        var httpResponse: HttpResponse

        try {
            // runBlocking on Dispatchers.IO blocks the calling thread until the suspending open()
            // returns.
            httpResponse = runBlocking(Dispatchers.IO) {
                request.open()
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is set again for callers, and the request is released before
            // throwing because no stream or opened state exists yet.
            Thread.currentThread().interrupt()
            closeHttpRequest()
            throw HttpDataSource.HttpDataSourceException(
                InterruptedIOException(), dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        } catch (e: IOException) {
            closeHttpRequest()
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e,
                dataSpec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }


        val responseCode = httpResponse.status
        val responseMessage = httpResponse.statusText
        // Wraps each single header value in a list to fit the HttpDataSource header map.
        val responseHeaders = httpResponse.headers.mapValues { listOf(it.value) }

        this.responseCode = responseCode
        this.responseHeaders = responseHeaders
        this.responseUri = Uri.parse(httpResponse.url.toString())

        if (responseCode < 200 || responseCode > 299) {
            if (responseCode == 416) {
                val documentSize = HttpUtil.getDocumentSize(httpResponse.headers.get(HttpHeaders.CONTENT_RANGE))
                if (dataSpec.position == documentSize) {
                    // Empty body due to no more content left to be read.
                    opened = true
                    for (listener: TransferListener in listeners) {
                        listener.onTransferStart(this, dataSpec, true)
                    }
                    // No stream is created here, but bytesToRead is still 0, so read() reports end
                    // of input before it touches the stream.
                    return if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else 0
                }
            }
            var error: ByteArray?
            try {
                // The error body is only attached to the exception; read failures degrade it to an
                // empty array, and the finally block releases the request either way.
                error = runBlocking(Dispatchers.IO) {
                    httpResponse.getBody()
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                error = Util.EMPTY_BYTE_ARRAY
            } catch (e: IOException) {
                error = Util.EMPTY_BYTE_ARRAY
            } finally {
                closeHttpRequest()
            }

            // Only a 416 gets a position-out-of-range cause, so callers can tell it apart from
            // other error statuses.
            throw HttpDataSource.InvalidResponseCodeException(
                responseCode,
                responseMessage,  /* cause= */
                if (responseCode == 416) DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) else null,
                responseHeaders, dataSpec,  /* responseBody= */
                error
            )
        }

        // If we requested a range starting from a non-zero position and received a 200 rather than a
        // 206, then the server does not support partial requests. We'll need to manually skip to the
        // requested position.
        val bytesToSkip = if (responseCode == 200) dataSpec.position else 0L

        // Gzip-encoded responses are not supported.
        check(!httpResponse.headers.get(HttpHeaders.CONTENT_ENCODING).equals("gzip", ignoreCase = true))
        // An explicit DataSpec length is trusted as is. Otherwise the server length is reduced by
        // any manual skip: for a 200 with Content-Length 10000 and position 4000, 6000 bytes
        // remain.
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            bytesToRead = dataSpec.length
        } else {
            val contentLength = HttpUtil.getContentLength(
                httpResponse.headers.get(HttpHeaders.CONTENT_LENGTH, true),
                httpResponse.headers.get(HttpHeaders.CONTENT_RANGE, true)
            )
            bytesToRead = if (contentLength != C.LENGTH_UNSET.toLong()) (contentLength - bytesToSkip) else C.LENGTH_UNSET.toLong()
        }

        try {
            // On the flow path, each buffer of up to HTTP_BUFFER_SIZE bytes reaches the
            // BytesReceivedListeners in onEach before it is consumed through the InputStream
            // adapter.
            inputStream = if (bytesReceivedListeners.isNotEmpty()) {
                httpResponse.getBodyAsFlow(BufferConstants.HTTP_BUFFER_SIZE).onEach { buffer ->
                    for (listener: BytesReceivedListener in bytesReceivedListeners) {
                        listener.onBytesReceived(this, dataSpec, buffer, true)
                    }
                }.toInputStream(BufferConstants.HTTP_BUFFER_SIZE)
            } else {
                httpResponse.getBodyAsStream(BufferConstants.HTTP_BUFFER_SIZE)
            }

        } catch (e: IOException) {
            closeHttpRequest()
            throw HttpDataSource.HttpDataSourceException(
                e,
                dataSpec,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }

        // opened is set before the skip, so a later close() still sends onTransferEnd if skipping
        // fails, and bytes counted during the skip follow onTransferStart.
        opened = true
        for (listener: TransferListener in listeners) {
            listener.onTransferStart(this, dataSpec, true)
        }

        try {
            skipBytes(
                inputStream!!,
                skipBytes = bytesToSkip,
                dataSpec
            )
        } catch (e: IOException) {
            closeHttpRequest()
            // Exceptions that skipBytes builds itself are rethrown unchanged so their error codes
            // are kept.
            if (e is HttpDataSource.HttpDataSourceException) {
                throw e
            }
            throw HttpDataSource.HttpDataSourceException(
                e,
                dataSpec,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        try {
            return readInternal(buffer, offset, length)
        } catch (e: IOException) {
            // Any IOException from the stream becomes a TYPE_READ exception tied to the current
            // DataSpec.
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e,
                checkNotNull(dataSpec),
                HttpDataSource.HttpDataSourceException.TYPE_READ
            )
        }
    }

    override fun setRequestProperty(name: String, value: String) {
        requestProperties.set(name, value)
    }


    /**
     * Discards bytes in chunks of at most 8192, reporting each chunk as transferred. Skipping
     * 20000 takes reads of 8192, 8192 and 3616 when the stream fills each one. Interruption is
     * checked after every read, and -1 means the body ended before the requested position.
     */
    @Throws(IOException::class)
    fun skipBytes(inputStream: InputStream, skipBytes: Long, spec: DataSpec) {
        var skipBytes = skipBytes
        if (skipBytes == 0L) {
            return
        }

        val skipBuffer = ByteArray(8192)
        while (skipBytes > 0) {
            val read = inputStream.read(skipBuffer, 0, skipBytes.coerceAtMost(skipBuffer.size.toLong()).toInt())
            if (Thread.currentThread().isInterrupted) {
                throw HttpDataSource.HttpDataSourceException(
                    InterruptedIOException(),
                    spec,  /* errorCode= */
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,  /* type= */
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            if (read == -1) {
                throw HttpDataSource.HttpDataSourceException(
                    spec,
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            skipBytes -= read.toLong()
            for (listener: TransferListener in listeners) {
                listener.onBytesTransferred(this, spec, true, read)
            }
        }
    }

    /**
     * Caps each read at the bytes remaining. With bytesToRead 6000, bytesRead 5000 and length
     * 4096, at most 1000 bytes are read, and the next call returns end of input. When the length
     * is unknown, only the stream's -1 ends the data.
     */
    @Throws(IOException::class)
    fun readInternal(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }

        val bytesLength: Long = if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val bytesRemaining = bytesToRead - bytesRead
            if (bytesRemaining == 0L) {
                return C.RESULT_END_OF_INPUT
            }
            minOf(length.toLong(), bytesRemaining)
        } else {
            length.toLong()
        }
        // The toInt conversion cannot overflow because bytesLength never exceeds length, which is
        // an Int.
        val read = checkNotNull(inputStream).read(buffer, offset, bytesLength.toInt())
        if (read == -1) {
            return C.RESULT_END_OF_INPUT
        }

        bytesRead += read.toLong()
        for (listener: TransferListener in listeners) {
            listener.onBytesTransferred(this, checkNotNull(dataSpec), true, read)
        }
        return read
    }

    /**
     * Clears the field after closing, so calling this again, as the error paths and close() do,
     * has no effect.
     */
    fun closeHttpRequest() {
        if (httpRequest != null) {
            httpRequest!!.close()
            httpRequest = null
        }
    }
}
