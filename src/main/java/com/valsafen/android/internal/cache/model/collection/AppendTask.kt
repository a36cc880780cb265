/*
 * Holds a file and bytes, and passes both to FileUtil.write with true when run.
 */
package com.valsafen.android.internal.cache.model.collection

import com.valsafen.android.internal.util.FileUtil
import java.io.File

internal class AppendTask(
    private val file: File,
    private val data: ByteArray
) {
    fun run() {
        FileUtil.write(file, data, true)
    }
}
