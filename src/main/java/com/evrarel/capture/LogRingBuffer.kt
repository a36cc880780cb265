package com.evrarel.capture

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Bounded ring buffer of log entries (100 by default).
 *
 * Thread-safe push, snapshot returns the current contents in oldest-first
 * order.
 */
class LogRingBuffer(private val capacity: Int = 100) {
    /** One captured log entry. */
    data class Entry(
        val timestamp: Long,
        val level: String,
        val tag: String?,
        val message: String,
    )

    /** Guards every access to [buffer]. */
    private val lock = ReentrantLock()
    private val buffer = ArrayDeque<Entry>(capacity)

    /** Pushes a new entry, evicting the oldest if at capacity. */
    fun push(entry: Entry) {
        lock.withLock {
            // With the default capacity of 100, the 101st push evicts the first entry, so size
            // never exceeds capacity. A capacity of zero or less is not guarded here.
            if (buffer.size >= capacity) buffer.removeFirst()
            buffer.addLast(entry)
        }
    }

    /** Returns the current entries, oldest first. */
    fun snapshot(): List<Entry> = lock.withLock { buffer.toList() }

    /**
     * The value can be stale as soon as the lock is released.
     */
    fun size(): Int = lock.withLock { buffer.size }

    /** Drops every buffered entry. */
    fun clear() {
        lock.withLock {
            buffer.clear()
        }
    }
}
