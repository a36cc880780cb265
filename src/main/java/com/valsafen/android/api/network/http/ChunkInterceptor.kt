/*
 * A fun interface, so a lambda can rewrite each chunk it is handed.
 */
package com.valsafen.android.api.network.http

/**
 * Gets each chunk of the response body as it arrives and returns the chunk the player reads instead.
 */
fun interface ChunkInterceptor {
    fun onChunk(chunk: ByteArray): ByteArray
}
