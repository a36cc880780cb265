/*
 * Gives the absolute path of the media3 cache folder, valsafen_media3_cache under the app's
 * filesDir; this code does not create the folder.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import java.io.File

/**
 * Where the media3 cache keeps its files: a folder of the app's private files, so cached media
 * outlives the system's clearing of the cache folder.
 */
internal object CacheDirectoryProvider {
    fun getMedia3CacheDirectory(context: Context): String =
        File(context.filesDir, "valsafen_media3_cache").absolutePath
}
