/*
 * Converts between blocking InputStreams and flows of byte chunks. toByteFlow reads a stream on a
 * given context and emits a copy of each chunk. toInputStream collects a flow into a bounded
 * channel, and read calls block on that channel. toByteArray concatenates every chunk of a flow.
 */
package com.valsafen.android.internal.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext

/**
 * Collects every chunk of the flow into one array.
 */
suspend fun Flow<ByteArray>.toByteArray(): ByteArray {
    val out = ByteArrayOutputStream()
    // Suspends until the flow completes; an error in the flow propagates out of collect.
    collect { out.write(it) }
    return out.toByteArray()
}

/**
 * Reads the stream in chunks of at most [bufferSize] bytes, in [context], and closes it at the end.
 */
fun InputStream.toByteFlow(bufferSize: Int, context: CoroutineContext): Flow<ByteArray> = flow {
    // Job is removed because flowOn rejects a context that holds one. Reading and closing run in
    // that context.
    use { stream ->
        val buffer = ByteArray(bufferSize)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // buffer is reused by the next read, so each emission is a copy of exactly the bytes
            // read. Zero-byte reads emit nothing.
            if (read > 0) emit(buffer.copyOf(read))
        }
    }
}.flowOn(context.minusKey(Job))

/**
 * A blocking stream over the flow's chunks, collected in [scope]; an error of the flow is thrown
 * from read as an IOException.
 */
fun Flow<ByteArray>.toInputStream(
    bufferSize: Int,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
): InputStream = FlowInputStream(this, scope, bufferSize)

private class FlowInputStream(flow: Flow<ByteArray>, scope: CoroutineScope, bufferSize: Int) : InputStream() {
    // One chunk of capacity per 8192 bytes of bufferSize, at least 1: 65536 gives 8 and 4096 gives
    // 1. send suspends when the channel is full, so the collector runs at most that many chunks
    // ahead of read.
    private val chunks = Channel<ByteArray>(maxOf(1, bufferSize / 8192))
    // Collection starts as soon as the stream is created, not at the first read.
    private val job = scope.launch {
        try {
            flow.collect { chunks.send(it) }
            chunks.close()
        } catch (e: Throwable) {
            // Closing with the cause lets receiveCatching report the failure; a plain close marks
            // a normal end.
            chunks.close(e)
        }
    }
    private var current = ByteArray(0)
    private var position = 0

    private fun fill(): Boolean {
        // Loops while the current chunk is used up, so zero-length chunks are skipped.
        while (position >= current.size) {
            // runBlocking blocks the reading thread until a chunk, the end or an error arrives.
            val result = runBlocking { chunks.receiveCatching() }
            val chunk = result.getOrNull()
            if (chunk == null) {
                // A close without a cause ends the stream, and read returns -1. A cause is
                // rethrown, wrapped in IOException unless it already is one.
                val cause = result.exceptionOrNull() ?: return false
                throw cause as? IOException ?: IOException(cause)
            }
            current = chunk
            position = 0
        }
        return true
    }

    // Masking with 0xff yields 0 to 255, so -1 only ever means end of stream.
    override fun read(): Int = if (fill()) current[position++].toInt() and 0xff else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!fill()) return -1
        // Copies at most what is left of the current chunk, so a call may return fewer bytes than
        // len before the end.
        val count = minOf(len, current.size - position)
        System.arraycopy(current, position, b, off, count)
        position += count
        return count
    }

    override fun close() {
        // Cancelling both stops the collector, including one suspended in send on a full channel.
        job.cancel()
        chunks.cancel()
    }
}
