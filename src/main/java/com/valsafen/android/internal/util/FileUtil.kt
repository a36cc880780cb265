/*
 * Static file helpers: write makes missing folders and then writes or appends, and the listings
 * filter one folder level and return null when it cannot be listed.
 */
package com.valsafen.android.internal.util

import java.io.File
import java.io.FileOutputStream

object FileUtil {

    /**
     * Writes [data] to [file], creating its folders; [append] adds to the end instead of replacing.
     */
    @JvmStatic
    fun write(file: File, data: ByteArray, append: Boolean) {
        // If the folders cannot be made, the FileOutputStream below throws FileNotFoundException.
        file.parentFile?.mkdirs()
        FileOutputStream(file, append).use { it.write(data) }
    }

    /**
     * The sub-folders of [path], or null when it is not a readable folder.
     */
    @JvmStatic
    fun getDirectories(path: String): List<File>? = File(path).listFiles()?.filter { it.isDirectory }

    /**
     * The plain files in [path], or null when it is not a readable folder.
     */
    @JvmStatic
    fun getFiles(path: String): List<File>? = File(path).listFiles()?.filter { it.isFile }

    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()
}
