/*
 * Deletes the file at a given path if it exists, and logs the outcome under the THEO_Cache tag,
 * both to Logcat and through Logger2, only when that tag is enabled.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.util.Logger2
import java.io.File

internal class DeleteFileTask(private val path: String) {
    fun run() {
        val file = File(path)
        // A missing file returns at once, with nothing deleted and nothing logged.
        if (!file.exists()) return
        try {
            file.delete()
            if (Logger2.isTagEnabled("THEO_Cache")) {
                val log = "Deleting from file completed: $path"
                android.util.Log.v("THEO_Cache", log)
                Logger2.dispatchLog(Log.VERBOSE, "THEO_Cache", log)
            }
        } catch (exception: SecurityException) {
            if (Logger2.isTagEnabled("THEO_Cache")) {
                val log = "SecurityException deleting file: $path | message: ${exception.message}"
                android.util.Log.e("THEO_Cache", log)
                Logger2.dispatchLog(Log.ERROR, "THEO_Cache", log)
            }
        }
    }
}
