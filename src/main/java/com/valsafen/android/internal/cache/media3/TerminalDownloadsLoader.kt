/*
 * Reads every completed or failed download from the download manager's index into a list,
 * returning an empty list when the index query fails with a database error.
 */
package com.valsafen.android.internal.cache.media3

import android.util.Log
import androidx.media3.database.DatabaseIOException
import androidx.media3.exoplayer.offline.Download
import com.valsafen.android.internal.util.Logger2

internal class TerminalDownloadsLoader(private val manager: ExoDownloadManager) {
    suspend operator fun invoke(): List<Download> {
        try {
            // The cursor is closed by use even if reading throws, and the list is presized to the
            // cursor's row count.
            return manager.downloadIndex.getDownloads(
                Download.STATE_COMPLETED,
                Download.STATE_FAILED
            ).use { cursor ->
                buildList(cursor.count) {
                    while (cursor.moveToNext()) {
                        add(cursor.download)
                    }
                }
            }
        } catch (exception: DatabaseIOException) {
            // The failure is logged to both the Android log and Logger2, but only while the tag is
            // enabled.
            if (Logger2.isTagEnabled("THEO_Cache")) {
                val message = "Failed to load terminal downloads: ${exception.message}"
                Log.e("THEO_Cache", message, exception)
                Logger2.dispatchLog(Log.ERROR, "THEO_Cache", message)
            }
        }
        // Reached only after a caught database error, since the try block returns directly.
        return emptyList()
    }
}
