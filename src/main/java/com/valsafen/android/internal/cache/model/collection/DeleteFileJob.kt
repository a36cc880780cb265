/*
 * Deletes one file synchronously on the calling thread. CacheCollection launches it on its IO
 * scope for removals and calls it directly inside runBlocking for clear.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log

import com.valsafen.android.internal.util.Logger2

import java.io.File

internal class DeleteFileJob(private val path: String) {
    fun run() {
        val file = File(path)
        // A missing file is skipped without logging.
        if (!file.exists()) {
            return
        }
        try {
            file.delete()
            if (Logger2.isTagEnabled(TAG)) {
                val message = "Deleting from file completed: $path"
                Log.v(TAG, message)
                Logger2.dispatchLog(Log.VERBOSE, TAG, message)
            }
        } catch (e: SecurityException) {
            if (Logger2.isTagEnabled(TAG)) {
                val message = "SecurityException deleting file: $path | message: ${e.message}"
                Log.e(TAG, message)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
        }
    }

    companion object {
        private const val TAG = "THEO_Cache"
    }
}
