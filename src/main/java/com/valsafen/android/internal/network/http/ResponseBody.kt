package com.valsafen.android.internal.network.http

import com.valsafen.android.internal.util.toByteArray
import com.valsafen.android.internal.util.toByteFlow
import com.valsafen.android.internal.util.toInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/**
 * An abstract HTTP response body.
 *
 * It is intended for dealing with stream/binary data.
 *
 * The underlying data is consumed when it is retrieved, so only one of the
 * retrieval methods should be called.
 *
 * @property scope CoroutineScope for executing suspend functions
 */
public sealed class ResponseBody(
    val scope: CoroutineScope
) {

    /**
     * Retrieve the body as a byte array.
     *
     * @return the body bytes
     */
    public abstract suspend fun toByteArray(): ByteArray

    /**
     * Retrieve the body as a byte array flow.
     *
     * @param bufferSize the size of the flow buffer
     * @return flow
     */
    public abstract fun toFlow(bufferSize: Int): Flow<ByteArray>

    /**
     * Retrieve the body as an input stream.
     *
     * @param bufferSize the size of the read buffer
     * @return input stream
     */
    @Throws(IOException::class)
    public abstract fun toInputStream(bufferSize: Int): InputStream

    /**
     * Response body that is backed by a byte flow.
     *
     * @property flow the byte flow that underlies this body
     */
    class FlowResponseBody(
        val flow: Flow<ByteArray>,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    ) : ResponseBody(scope) {

        /**
         * Collection runs in `scope` (by default on the IO dispatcher) rather than in the caller's
         * context, and any failure from collecting rethrows from `await`.
         */
        override suspend fun toByteArray(): ByteArray =
            scope.async {
                flow.toByteArray()
            }.await()

        /**
         * The flow is returned as is, so its own chunk sizes are kept whatever `bufferSize` is.
         */
        override fun toFlow(bufferSize: Int): Flow<ByteArray> = flow

        @Throws(IOException::class)
        override fun toInputStream(bufferSize: Int): InputStream =
            flow.toInputStream(
                bufferSize = bufferSize,
                scope = scope
            )

    }

    /**
     * Response body that is backed by an [InputStream].
     *
     * @property inputStream the input stream that underlies this body
     */
    class StreamResponseBody(
        val inputStream: InputStream,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    ) : ResponseBody(scope) {

        /**
         * `use` closes the stream after reading, even when reading fails, so the stream cannot be
         * read again afterwards.
         */
        override suspend fun toByteArray(): ByteArray =
            scope.async {
                inputStream.use { it.readBytes() }
            }.await()

        /**
         * Reads from the stream happen in the context of `scope`.
         */
        override fun toFlow(bufferSize: Int): Flow<ByteArray> =
            inputStream.toByteFlow(
                bufferSize = bufferSize,
                context = scope.coroutineContext
            )

        /**
         * A stream that is already buffered is returned unwrapped, and `bufferSize` then has no
         * effect.
         */
        override fun toInputStream(bufferSize: Int): InputStream =
            when (inputStream) {
                is BufferedInputStream -> inputStream
                else -> BufferedInputStream(inputStream, bufferSize)
            }

    }

}
