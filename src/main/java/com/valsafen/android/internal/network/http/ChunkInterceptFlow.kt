/*
 * Wraps an upstream byte-array flow so that each chunk passes through a ChunkInterceptor before it
 * reaches the downstream collector. Collecting this flow collects the upstream through an adapter
 * collector that transforms each value as it arrives, with no buffering.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.ChunkInterceptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChunkInterceptFlow(
    private val previousBody: Flow<ByteArray>,
    private val chunkInterceptor: ChunkInterceptor
) : Flow<ByteArray> {

    private class ChunkInterceptCollector(
        private val collector: FlowCollector<ByteArray>,
        private val chunkInterceptor: ChunkInterceptor
    ) : FlowCollector<ByteArray> {
        override suspend fun emit(value: ByteArray) {
            // Chunks are transformed one at a time in upstream order. If onChunk throws, the
            // exception leaves collect and ends the stream.
            collector.emit(chunkInterceptor.onChunk(value))
        }
    }

    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        previousBody.collect(
            ChunkInterceptCollector(
                collector,
                chunkInterceptor
            )
        )
    }

}
