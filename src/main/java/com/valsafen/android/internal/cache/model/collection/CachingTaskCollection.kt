/*
 * Stores caching-task records as JSON files in a directory per task id and reads them back for the
 * filter queries. add builds the path, and writeEntryToFile does the write in a coroutine launched
 * on scope, so add returns before the file exists. getEntryFromFile turns a file back into a
 * record, or null. removeEntryWithKey runs the base removal first and then deletes the directory
 * in the background. The two file-level helpers build log text only when Logger2 has the tag
 * enabled.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.google.gson.JsonParseException
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.model.CacheRecord
import com.valsafen.android.internal.cache.model.CachingTaskRecord
import com.valsafen.android.internal.util.FileUtil
import com.valsafen.android.internal.util.HashUtil
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.gson.GsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch

internal class CachingTaskCollection(
  cachePath: String
) : CacheCollection<CachingTaskRecord>(cachePath, "cachingtasks") {

  fun add(cachingTaskEntry: CachingTaskRecord) {
    logv(tag = "THEO_Cache") {
      "CachingTaskCollection add: ${cachingTaskEntry.id}"
    }
    val id = cachingTaskEntry.id
    // The file name comes only from the key, so a second record with the same id and key
    // overwrites the first file.
    val fileName = HashUtil.md5(cachingTaskEntry.key)
    // Layout: <cachePath><id>/<currentDir>/<md5 of the entry key>
    val filePath = cachePath + id + "/" + currentDir + "/" + fileName
    writeEntryToFile(filePath, cachingTaskEntry)
  }

  suspend fun filterBySourceDescription(
    sourceDescription: SourceDescription
  ): List<CachingTaskRecord> {
    logv(tag = "THEO_Cache") {
      "CachingTaskCollection - filterBySourceDescription: $sourceDescription"
    }
    // Matching uses ==, so it relies on the equals of SourceDescription.
    return filter {
      it.sourceDescription == sourceDescription
    }
  }

  suspend fun filterById(id: String): List<CachingTaskRecord> {
    logv(tag = "THEO_Cache") {
      "CachingTaskCollection - filterById: $id"
    }
    return filter {
      it.id == id
    }
  }

  suspend fun filterByCachingParameters (
    parameters: CachingParameters
  ): List<CachingTaskRecord> {
    logv(tag = "THEO_Cache") {
      "CachingTaskCollection - filterByCachingParameters: $parameters"
    }
    return filter {
      it.parameters == parameters
    }
  }

  /**
   * Returns null when the file is missing, cannot be read or fails to parse, so callers cannot
   * tell these cases apart.
   */
  override fun getEntryFromFile(path: String): CachingTaskRecord? {
    val file = File(path)
    var cachedTaskRecord: CachingTaskRecord? = null
    // A missing file is not logged; it simply gives null.
    if (file.exists()) {
      try {
        // Read and parse failures are logged and the entry is skipped.
        cachedTaskRecord = GsonProvider.fromJson(FileInputStream(file).use { it.readBytes() }.toString(StandardCharsets.UTF_8), CachingTaskRecord::class.java)
      } catch (exception: IOException) {
        loge(tag = "THEO_Cache") {
          "IOException reading from file: $path | message: ${exception.message}"
        }
      } catch (exception: JsonParseException) {
        loge(tag = "THEO_Cache") {
          "Parse error reading from file: $path | message: ${exception.message}"
        }
      }
    } else {
      cachedTaskRecord = null
    }
    return cachedTaskRecord
  }

  override fun removeEntryWithKey(key: String) {
    super.removeEntryWithKey(key)
    // The base removal finishes before this returns, but the directory delete runs later. If key
    // is a task id, cachePath + key is the same directory add writes under, so all of that task's
    // files go with it.
    scope.launch {
      val filePath = cachePath + key
      val file = File(filePath)
      if (file.exists()) {
        logv(tag = "THEO_Cache") {
          "${CachingTaskCollection::class.java.simpleName} - removingTask: $filePath"
        }
        FileUtil.deleteDirectory(file)
      }
    }
  }

  override fun add(jsonEntry: String) {
    logv(tag = "THEO_Cache") {
      "CachingTaskCollection add: $jsonEntry"
    }
    val cachingTaskEntry: CachingTaskRecord = GsonProvider.fromJson(jsonEntry, CachingTaskRecord::class.java)
    add(cachingTaskEntry)
  }

  override fun writeEntryToFile(filePath: String, record: CacheRecord) {
    // The cast runs before launch, so a record of another type fails on the caller's thread, not
    // in the coroutine.
    val completeRecord = record as CachingTaskRecord
    scope.launch {
      val file = File(filePath)
      // Creates the <id>/<currentDir> folders for a new id; without them opening the stream would
      // throw and the write would only be logged.
      file.parentFile?.mkdirs()
      try {
        // FileOutputStream truncates an existing file, so writing again replaces the old JSON
        // instead of appending to it.
        FileOutputStream(file).use { fos ->
          fos.write(GsonProvider.toJson(completeRecord).toByteArray(StandardCharsets.UTF_8))
          logv(tag = "THEO_Cache") {
            "Writing to file completed: $filePath"
          }
        }
      } catch (exception: IOException) {
        loge(tag = "THEO_Cache") {
          "IOException writing to file: $filePath | message: ${exception.message}"
        }
      }
    }
  }

}

/**
 * Being inline, the message lambda runs only when the tag is enabled, so a disabled tag costs no
 * string building. The text goes to logcat and to Logger2.
 */
private inline fun logv(tag: String, message: () -> String) {
  if (Logger2.isTagEnabled(tag)) {
    val text = message()
    Log.v(tag, text)
    Logger2.dispatchLog(Log.VERBOSE, tag, text)
  }
}

/**
 * Works like logv, but at error level.
 */
private inline fun loge(tag: String, message: () -> String) {
  if (Logger2.isTagEnabled(tag)) {
    val text = message()
    Log.e(tag, text)
    Logger2.dispatchLog(Log.ERROR, tag, text)
  }
}
