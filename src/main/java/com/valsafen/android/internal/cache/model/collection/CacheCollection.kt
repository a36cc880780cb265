/*
 * Keeps cache records as Java-serialized files, one per key, named by HashUtil.md5 of the key
 * inside the currentDir folder of each directory that FileUtil.getDirectories returns for
 * cachePath. Reads (getEntryWithKey, and filter with its getAll and filterByKey wrappers) run on
 * scope and suspend until they have a result. Writes and removals are launched on scope and return
 * at once, while clear blocks its caller until it is done. Because launched jobs are not awaited,
 * a read made right after a write or removal can still see the earlier file state.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log

import com.valsafen.android.internal.cache.model.CacheRecord
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.FileUtil
import com.valsafen.android.internal.util.HashUtil
import com.valsafen.android.internal.util.Logger2

import java.io.File
import java.io.IOException
import java.io.ObjectInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * E is the record type that stored files are cast back to when read, and subclasses supply add.
 */
abstract class CacheCollection<E : CacheRecord>(protected val cachePath: String, protected val currentDir: String) {
    /**
     * Writes and removals are launched here without being awaited. Dispatchers.IO runs
     * them on a thread pool, so two launched jobs may finish in either order.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Declared for subclasses, and nothing in this class calls it.
     */
    abstract fun add(jsonEntry: String)

    fun clear() {
        if (Logger2.isTagEnabled(TAG)) {
            val message = "${javaClass.simpleName} - clear"
            Log.v(TAG, message)
            Logger2.dispatchLog(Log.VERBOSE, TAG, message)
        }
        // Returns only after every file has been deleted, so an entry added afterwards is kept.
        runBlocking(Dispatchers.IO) {
            // When getDirectories returns null there is nothing to delete, and clear returns at
            // once.
            FileUtil.getDirectories(cachePath)?.forEach { directory ->
                val directoryPath = "${directory.path}/${currentDir}/"
                // DeleteFileJob runs directly here instead of through deleteFile, because
                // deleteFile would launch a job that runBlocking does not wait for.
                FileUtil.getFiles(directoryPath)?.forEach { file ->
                    DeleteFileJob(file.path).run()
                }
            }
        }
    }

    suspend fun contains(key: String): Boolean {
        if (Logger2.isTagEnabled(TAG)) {
            val message = "${javaClass.simpleName} - contains: $key"
            Log.v(TAG, message)
            Logger2.dispatchLog(Log.VERBOSE, TAG, message)
        }
        // Any Throwable from the lookup, like a missing, unreadable or undecodable file, is
        // reported as false instead of propagating.
        return try {
            getEntryWithKey(key) != null
        } catch (throwable: Throwable) {
            false
        }
    }

    suspend fun filter(condition: Condition<E>): List<E> {
        return scope.async {
            // Files are read lazily one at a time, unreadable files are dropped by mapNotNull, and
            // a null directory list yields an empty list; a key stored under two directories
            // appears twice.
            FileUtil.getDirectories(cachePath)?.asSequence().orEmpty()
                .flatMap { directory -> entriesInDirectory(directory) }
                .filter { entry -> matchesCondition(condition, entry) }
                .toList()
        }.await()
    }

    suspend fun filterByKey(key: String): List<E> {
        if (Logger2.isTagEnabled(TAG)) {
            val message = "${javaClass.simpleName} - filterByKey: $key"
            Log.v(TAG, message)
            Logger2.dispatchLog(Log.VERBOSE, TAG, message)
        }
        // Compares entry.key by equality, so unlike getEntryWithKey it reads every file, and it
        // returns every copy of the key across directories.
        return filter { entry -> matchesKey(key, entry) }
    }

    suspend fun getAll(): List<E> {
        if (Logger2.isTagEnabled(TAG)) {
            val message = "${javaClass.simpleName} - getAll"
            Log.v(TAG, message)
            Logger2.dispatchLog(Log.VERBOSE, TAG, message)
        }
        // Every readable entry passes.
        return filter { entry -> acceptAll(entry) }
    }

    @Suppress("UNCHECKED_CAST")
    open fun getEntryFromFile(path: String): E? {
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        try {
            file.inputStream().use { inputStream ->
                ObjectInputStream(inputStream).use { objectInputStream ->
                    return objectInputStream.readObject() as E
                }
            }
        } catch (e: IOException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = "IOException reading from file: $path | message: ${e.message}"
                Log.e(TAG, message)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
        } catch (e: ClassNotFoundException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = "ClassNotFoundException reading from file: $path | message: ${e.message}"
                Log.e(TAG, message)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
        }
        return null
    }

    /**
     * Retrieve the entry corresponding to a key.
     */
    suspend fun getEntryWithKey(key: String): E? {
        return scope.async<E?> {
            if (Logger2.isTagEnabled(TAG)) {
                val message = "${this@CacheCollection.javaClass.simpleName} - getEntryWithKey: $key"
                Log.v(TAG, message)
                Logger2.dispatchLog(Log.VERBOSE, TAG, message)
            }
            // Directories are tried in the order returned, and the first readable file wins: if
            // key "a" is stored under X and Y and X comes first, X's copy is returned and Y's is
            // ignored.
            val directories = FileUtil.getDirectories(cachePath) ?: return@async null
            for (directory in directories) {
                val pathname = "${directory.path}/${currentDir}/${HashUtil.md5(key)}"
                val entry = getEntryFromFile(pathname)
                if (entry != null) return@async entry
            }
            null
        }.await()
    }

    open fun removeEntryWithKey(key: String) {
        if (Logger2.isTagEnabled(TAG)) {
            val message = "${javaClass.simpleName} - remove: $key"
            Log.v(TAG, message)
            Logger2.dispatchLog(Log.VERBOSE, TAG, message)
        }
        // Returns before any deletion happens, and a write launched earlier for the same hashed
        // path may finish afterwards and recreate the file.
        scope.launch {
            FileUtil.getDirectories(cachePath)?.forEach { directory ->
                val pathname = "${directory.path}/${currentDir}/${HashUtil.md5(key)}"
                deleteFile(pathname)
            }
        }
    }

    /**
     * The pathname is used exactly as given, so the caller must build the directory, currentDir
     * and hashed-key path itself.
     */
    open fun writeEntryToFile(pathname: String, entry: CacheRecord) {
        scope.launch {
            WriteFileJob(pathname, entry).run()
        }
    }

    private fun entriesInDirectory(directory: File): Sequence<E> {
        // A directory whose currentDir folder yields no files, or null, contributes nothing.
        val directoryPath = "${directory.path}/${currentDir}/"
        return FileUtil.getFiles(directoryPath).orEmpty().asSequence()
            .mapNotNull { entryFileToEntry(it) }
    }

    private fun entryFileToEntry(file: File): E? = getEntryFromFile(file.path)

    private fun matchesKey(key: String, entry: E): Boolean = entry.key == key

    private fun matchesCondition(condition: Condition<E>, entry: E): Boolean = condition.check(entry)

    /**
     * Launches the deletion and returns at once, so the file may still exist when this call
     * returns.
     */
    fun deleteFile(path: String) {
        scope.launch {
            DeleteFileJob(path).run()
        }
    }

    companion object {
        /**
         * Ignores its argument, so getAll keeps every entry that could be read.
         */
        private fun acceptAll(entry: CacheRecord): Boolean = true

        /**
         * DeleteFileJob and WriteFileJob use the same tag string, so one tag setting governs all
         * cache logging.
         */
        private const val TAG = "THEO_Cache"
    }
}
