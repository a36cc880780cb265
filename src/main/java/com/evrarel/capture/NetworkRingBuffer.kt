/*
 * Holds the most recent HTTP call records in a lock-guarded deque. Pushes may come from any
 * thread, and snapshot hands out a copy that the caller may keep.
 */
package com.evrarel.capture

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.Serializable

/** Bounded ring buffer of recorded HTTP calls, like [LogRingBuffer]: oldest evicted first. */
class NetworkRingBuffer(private val capacity: Int = 100) {
    /** One recorded call; httpCode is null and failureClass set when it failed. */
    @Serializable
    data class Entry(
        val timestampMs: Long,
        val method: String,
        val sanitizedUrl: String,
        val httpCode: Int?,
        val durationMs: Long,
        val requestHeaders: Map<String, String>,
        val responseHeaders: Map<String, String>,
        val failureClass: String?,
    )

    /**
     * One lock guards both push and snapshot, so a snapshot never sees an eviction half done.
     */
    private val lock = ReentrantLock()
    private val buffer = ArrayDeque<Entry>(capacity)

    fun push(entry: Entry) {
        lock.withLock {
            // A full buffer drops its oldest entry first: with capacity 3, pushing a, b, c and d
            // leaves b, c and d.
            if (buffer.size >= capacity) buffer.removeFirst()
            buffer.addLast(entry)
        }
    }

    /** Returns the current entries, oldest first. */
    fun snapshot(): List<Entry> = lock.withLock { buffer.toList() }
}

/** The single shared process-wide network buffer, filled by EvraRelInterceptor. */
val sharedNetworkBuffer: NetworkRingBuffer = NetworkRingBuffer(100)
