/*
 * Writes one CacheRecord to a path with Java serialization on the calling thread, creating missing
 * parent directories first. CacheCollection.writeEntryToFile launches it without waiting, and
 * getEntryFromFile reads the single object back with ObjectInputStream.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log

import com.valsafen.android.internal.cache.model.CacheRecord
import com.valsafen.android.internal.util.Logger2

import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream

internal class WriteFileJob(private val pathname: String, private val entry: CacheRecord) {
    fun run() {
        val file = File(pathname)
        // If the folders cannot be made, opening the stream throws FileNotFoundException, which
        // the IOException handler logs.
        file.parentFile?.mkdirs()
        try {
            // Opening the output stream truncates any existing file, so a failed write can leave a
            // partial or empty file behind.
            file.outputStream().use { outputStream ->
                ObjectOutputStream(outputStream).use { objectOutputStream ->
                    objectOutputStream.writeObject(entry)
                    if (Logger2.isTagEnabled(TAG)) {
                        val message = "Writing to file completed: $pathname"
                        Log.v(TAG, message)
                        Logger2.dispatchLog(Log.VERBOSE, TAG, message)
                    }
                }
            }
        } catch (e: IOException) {
            // A record that is not Serializable raises NotSerializableException, an IOException,
            // so it is logged here like any other write failure.
            if (Logger2.isTagEnabled(TAG)) {
                val message = "IOException writing to file: $pathname | message: ${e.message}"
                Log.e(TAG, message)
                Logger2.dispatchLog(Log.ERROR, TAG, message)
            }
        }
    }

    companion object {
        private const val TAG = "THEO_Cache"
    }
}
