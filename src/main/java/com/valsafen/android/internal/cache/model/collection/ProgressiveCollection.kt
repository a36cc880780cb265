/*
 * Manages raw media files stored at cachePath/<taskId>/media/<md5 of key>. createFile builds that
 * path and creates its parent directories. append writes bytes to a file on the IO dispatcher and
 * waits for the write to finish. getPathWithKey and removeWithKey search every directory that
 * FileUtil.getDirectories lists for cachePath, looking for the same hashed name. All disk work
 * runs in one scope that the class owns.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.util.FileUtil
import com.valsafen.android.internal.util.HashUtil
import com.valsafen.android.internal.util.Logger2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class ProgressiveCollection(private val cachePath: String) {
    private val currentDir = "media"
    /**
     * This scope is shared by all methods and has no parent Job, so cancelling a caller does not
     * cancel the work already started in it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    suspend fun append(file: File, data: ByteArray) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ProgressiveCollection append: ${file.path}"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        scope.async {
            AppendTask(file, data).run()
        }.await()
    }

    fun createFile(taskId: String, key: String): File {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ProgressiveCollection createFile: $key"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        val fileKey = HashUtil.md5(key)
        val path = "$cachePath$taskId/$currentDir/$fileKey"
        var file = File(path)
        // Only the parent directories are created here; the file itself is not, so it exists only
        // after a later append writes to it.
        file.parentFile?.mkdirs()
        return file
    }

    suspend fun getPathWithKey(key: String): String? {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ProgressiveCollection - getPathWithKey: $key"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        return scope.async {
            var directories = FileUtil.getDirectories(cachePath)
            // The first directory whose media folder holds the hashed key wins. The search follows
            // the order that getDirectories returns and gives null when no directory matches.
            directories?.forEach { file ->
                val fileKey = HashUtil.md5(key)
                val filePath = "${file.path}/${currentDir}/$fileKey"
                if (File(filePath).exists()) {
                    return@async filePath
                }
            }
            return@async null
        }.await()
    }

    suspend fun removeWithKey(key: String) {
        if (Logger2.isTagEnabled("THEO_Cache")) {
            val log = "ProgressiveCollection - remove: $key"
            android.util.Log.v("THEO_Cache", log)
            Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
        }
        scope.async {
            // A null directory listing ends the removal without deleting anything.
            var directories = FileUtil.getDirectories(cachePath) ?: return@async
            directories.forEach { file ->
                val fileKey = HashUtil.md5(key)
                val filePath = "${file.path}/${currentDir}/$fileKey"
                // Each delete is launched without being awaited, so removeWithKey can return
                // before the files are actually gone.
                scope.launch {
                    DeleteFileTask(filePath).run()
                }
            }
        }.await()
    }
}
