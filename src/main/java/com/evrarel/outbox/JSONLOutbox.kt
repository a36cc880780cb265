package com.evrarel.outbox

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class JSONLOutbox(
    private val file: File,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val maxTotalBytes: Long = DEFAULT_MAX_TOTAL_BYTES
) {
    companion object {
        const val DEFAULT_MAX_ENTRIES = 50
        const val DEFAULT_MAX_TOTAL_BYTES = 5L * 1024 * 1024  // 5 MB

        /**
         * Creates a file-backed outbox under the app's cache directory
         * (`Context.cacheDir/com.evrarel/outbox.jsonl`).
         */
        private fun outboxFile(context: Context): File {
            // mkdirs returns false when the directory already exists, so its result is not
            // checked.
            val dir = File(context.cacheDir, "com.evrarel").apply { mkdirs() }
            return File(dir, "outbox.jsonl")
        }
    }

    // Convenience constructor: outboxFile(context) + defaults.
    constructor(
        context: Context,
        maxEntries: Int = DEFAULT_MAX_ENTRIES,
        maxTotalBytes: Long = DEFAULT_MAX_TOTAL_BYTES
    ) : this(outboxFile(context), maxEntries, maxTotalBytes)

    private val mutex = Mutex()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    init {
        // Ensure the parent directory exists.
        file.parentFile?.mkdirs()
    }

    /** Append an entry. Drops the oldest entries first if the outbox would exceed its cap. */
    suspend fun enqueue(entry: OutboxEntry) = mutex.withLock {
        // The whole file is read, modified and rewritten under the mutex, so concurrent enqueues
        // cannot overwrite each other.
        val entries = readAll().toMutableList()
        entries.add(entry)
        val capped = applyCapacity(entries)
        writeAll(capped)
    }

    /** Snapshot all pending entries (does not remove them). */
    suspend fun hydrate(): List<OutboxEntry> = mutex.withLock { readAll() }

    /** Remove entries matching `predicate`. */
    suspend fun removeWhere(predicate: (OutboxEntry) -> Boolean) = mutex.withLock {
        val current = readAll()
        val remaining = current.filter { !predicate(it) }
        // Skips the rewrite when nothing matched, avoiding disk I/O.
        if (remaining.size != current.size) writeAll(remaining)
    }

    suspend fun count(): Int = mutex.withLock { readAll().size }

    /**
     * Iterate entries (using a snapshot taken at call time); entries for which
     * `predicate` returns true are removed. Entries for which `predicate` throws
     * are kept. Entries appended by other invocations of `enqueue` while this
     * drain is running are preserved — the final write reconciles any new
     * entries via an id-set diff instead of overwriting the file with the
     * stale snapshot.
     */
    suspend fun drain(predicate: suspend (OutboxEntry) -> Boolean) {
        // `mutex` is not held across the `predicate` suspending calls. The final
        // `writeAll` reconciles any entries enqueued during drain via an id-set
        // diff so concurrent enqueues are not lost.
        //
        // Take a consistent snapshot under the mutex.
        val snapshot = mutex.withLock { readAll() }
        // Runs with the mutex released, so the predicate may suspend freely; a throwing predicate
        // keeps the entry for a later drain instead of aborting the whole pass.
        val kept = snapshot.filter { entry ->
            val remove = try {
                predicate(entry)
            } catch (_: Throwable) {
                false
            }
            !remove
        }
        // Entries whose reportId appears in the snapshot are either kept by this drain or dropped;
        // any other id found now was enqueued meanwhile and is carried over unchanged, appended
        // after the kept ones.
        mutex.withLock {
            // Reconcile with any entries appended by other invocations of
            // `enqueue` after the snapshot was taken. Identify those by id and
            // preserve them verbatim; write the kept entries still present in the file
            // plus `newEntriesSinceSnapshot`.
            val current = readAll()
            val currentIds = current.map { it.reportId }.toSet()
            // Reconciliation keys on reportId, so an entry enqueued during the drain with an id
            // already in the snapshot is treated as processed and not carried over.
            val processedIds = snapshot.map { it.reportId }.toSet()
            val newEntries = current.filter { it.reportId !in processedIds }
            writeAll(kept.filter { it.reportId in currentIds } + newEntries)
        }
    }

    // MARK: - Internals

    private fun applyCapacity(entries: List<OutboxEntry>): List<OutboxEntry> {
        val result = entries.toMutableList()
        while (result.size > maxEntries) {
            // Index 0 is the oldest entry because enqueue appends to the end.
            result.removeAt(0) // oldest first
        }
        // Count is capped first, then bytes. With a 5 MB limit and three 2 MB entries, the total
        // of 6 MB drops the oldest, leaving 4 MB; a single entry larger than the limit empties the
        // outbox.
        var totalBytes = result.sumOf { it.envelopeBytes.size.toLong() }
        while (totalBytes > maxTotalBytes && result.isNotEmpty()) {
            val dropped = result.removeAt(0)
            totalBytes -= dropped.envelopeBytes.size
        }
        return result
    }

    private fun readAll(): List<OutboxEntry> {
        if (!file.exists()) return emptyList()
        // Read as bytes so we can isolate corruption per-line. A torn or
        // corrupted entry (e.g. half-written after a crash) should not poison
        // the entire outbox on the next launch — we skip bad lines and keep
        // the rest. Blank lines are skipped silently.
        val allBytes = file.readBytes()
        if (allBytes.isEmpty()) return emptyList()

        val entries = mutableListOf<OutboxEntry>()
        var lineStart = 0
        // Splitting is done on raw bytes at newline, so a corrupt line cannot shift its
        // neighbours; a UTF-8 multi-byte sequence never contains the newline byte, so splits land
        // only on real line ends.
        for (i in allBytes.indices) {
            if (allBytes[i] != '\n'.code.toByte()) continue
            if (i > lineStart) {
                val line = String(allBytes, lineStart, i - lineStart, Charsets.UTF_8)
                decodeLineOrNull(line)?.let(entries::add)
            }
            lineStart = i + 1
        }
        // A last line without a trailing newline is still decoded; if it was torn mid-write,
        // decoding fails and it is dropped.
        if (lineStart < allBytes.size) {
            val trailing = String(
                allBytes, lineStart, allBytes.size - lineStart, Charsets.UTF_8
            )
            decodeLineOrNull(trailing)?.let(entries::add)
        }
        return entries
    }

    private fun decodeLineOrNull(line: String): OutboxEntry? {
        if (line.isBlank()) return null
        return try {
            json.decodeFromString(OutboxEntry.serializer(), line)
        } catch (_: Throwable) {
            // Corruption in one line should not poison the whole outbox.
            null
        }
    }

    private fun writeAll(entries: List<OutboxEntry>) {
        // Write to a sibling temp path and atomically move into place so crash mid-write
        // leaves the previous file intact.
        val buf = StringBuilder()
        for (e in entries) {
            buf.append(json.encodeToString(OutboxEntry.serializer(), e))
            buf.append('\n')
        }
        val parent = checkNotNull(file.parentFile) { "outbox parent dir null" }
        // A random name keeps the temp file from colliding with the target or with another write
        // in the same directory.
        val temp = File(parent, "outbox-${UUID.randomUUID()}.tmp")
        try {
            temp.writeText(buf.toString(), Charsets.UTF_8)
            try {
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: UnsupportedOperationException) {
                // Atomic move not available — fall back to a non-atomic rename.
                // Delete the target first so `renameTo` succeeds on platforms
                // where it refuses to overwrite.
                if (file.exists()) file.delete()
                if (!temp.renameTo(file)) {
                    throw IOException("rename failed: ${temp.absolutePath} -> ${file.absolutePath}")
                }
            } catch (e: AtomicMoveNotSupportedException) {
                // File system doesn't support atomic move — same non-atomic fallback.
                if (file.exists()) file.delete()
                if (!temp.renameTo(file)) {
                    throw IOException("rename failed: ${temp.absolutePath} -> ${file.absolutePath}")
                }
            }
        } finally {
            // Runs after a successful move too, when the temp path no longer exists; after a
            // failure it removes the orphaned temp file.
            if (temp.exists()) temp.delete()
        }
    }
}
