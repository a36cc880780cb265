package com.brentvatne.exoplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest

import com.brentvatne.common.api.DRMProps

import org.json.JSONObject

/**
 * Singleton for tracking downloaded content in the SimpleCache.
 * Stores DRM metadata separately in SharedPreferences.
 */
object RNVDownloadIndex {
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var downloadIndex: DefaultDownloadIndex? = null

    /**
     * DRM metadata lives here, keyed by URI, apart from the download index.
     */
    private var metadataPrefs: SharedPreferences? = null

    @Synchronized
    fun init(context: Context) {
        // Guarded by downloadIndex alone, so all three fields are set together once and never
        // replaced.
        if (downloadIndex != null) return
        databaseProvider = StandaloneDatabaseProvider(context)
        downloadIndex = DefaultDownloadIndex(databaseProvider!!)
        metadataPrefs = context.getSharedPreferences("RNVDownloadMetadata", Context.MODE_PRIVATE)
    }

    fun isDownloaded(uri: String): Boolean {
        // Before init, every URI reports as not downloaded.
        val index = downloadIndex ?: return false
        return try {
            val download = index.getDownload(uri)
            // Queued, failed or partial downloads all count as not downloaded.
            download?.state == Download.STATE_COMPLETED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks if a specific URI is downloaded, initializing the index if needed.
     */
    fun isDownloaded(context: Context, uri: String): Boolean {
        init(context)
        return isDownloaded(uri)
    }

    /**
     * Marks a download as complete in the index, with the MIME type of its stream (null for a
     * progressive file).
     */
    fun markDownloadComplete(uri: String, mimeType: String?) {
        val index = downloadIndex ?: return
        try {
            // The URI serves as both the request id and its address, so the id matches the cache
            // key that the removal and listing code use.
            val request = DownloadRequest.Builder(uri, Uri.parse(uri)).setMimeType(mimeType).build()
            // Both timestamps are the current time; -1 records an unknown content length and 0 the
            // stop reason.
            index.putDownload(
                Download(
                    request,
                    Download.STATE_COMPLETED,
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    -1,
                    0,
                    Download.FAILURE_REASON_NONE
                )
            )
        } catch (_: Exception) {
            // Best-effort
        }
    }

    /**
     * The MIME type a completed download was marked with, or null when it has none or none is
     * known.
     */
    fun getMimeType(uri: String): String? = try {
        downloadIndex?.getDownload(uri)?.request?.mimeType
    } catch (_: Exception) {
        null
    }

    /**
     * Stores DRM metadata (type and license server) for a downloaded URI.
     */
    fun storeDrmMetadata(uri: String, drmProps: DRMProps) {
        try {
            val json = JSONObject().apply {
                // Null fields are stored as empty strings; an empty drmType is read back as no
                // metadata.
                put("drmType", drmProps.drmType ?: "")
                put("drmLicenseServer", drmProps.drmLicenseServer ?: "")
            }
            // Before init, metadataPrefs is null and this write is silently skipped.
            metadataPrefs?.edit()?.putString(uri, json.toString())?.apply()
        } catch (_: Exception) { }
    }

    /**
     * Retrieves DRM metadata for a downloaded URI.
     * Returns null if no metadata is stored for the given URI.
     */
    fun getDrmMetadata(uri: String): DRMProps? {
        return try {
            val jsonString = metadataPrefs?.getString(uri, null) ?: return null
            val json = JSONObject(jsonString)
            val drmType = json.optString("drmType", "")
            // An entry without a DRM type counts as absent, which makes hasPersistentLicense
            // false.
            if (drmType.isEmpty()) return null
            DRMProps().apply {
                this.drmType = drmType
                this.drmLicenseServer = json.optString("drmLicenseServer", "")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Removes stored DRM metadata for a URI.
     */
    fun removeDrmMetadata(uri: String) {
        try {
            metadataPrefs?.edit()?.remove(uri)?.apply()
        } catch (_: Exception) { }
    }

    /**
     * Removes a download from the index by cache key (URI).
     * Also removes any stored DRM metadata for that URI(cacheKey).
     */
    fun removeDownload(cacheKey: String) {
        try {
            // Any exception is swallowed; if the index removal throws, the metadata below is not
            // removed.
            downloadIndex?.removeDownload(cacheKey)
            removeDrmMetadata(cacheKey)
        } catch (_: Exception) { }
    }

    /**
     * Lists all completed downloads with their cache keys and persistent license status.
     *
     * @return List of maps with 'uri' and 'hasPersistentLicense' boolean keys
     */
    fun listDownloads(context: Context): List<Map<String, Any>> {
        // Initializes on demand so listing works before any other call has set up the index.
        init(context)
        val result = mutableListOf<Map<String, Any>>()
        try {
            val index = downloadIndex ?: return result
            index.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    if (download.state == Download.STATE_COMPLETED) {
                        val uri = download.request.id
                        // Reads the metadata prefs once per completed entry.
                        val hasPersistentLicense = getDrmMetadata(uri) != null
                        result.add(mapOf(
                            "uri" to uri,
                            "hasPersistentLicense" to hasPersistentLicense
                        ))
                    }
                }
            }
        } catch (_: Exception) { }
        // An exception partway through returns whatever entries were collected so far.
        return result
    }

    /**
     * Removes all downloads and metadata from the index.
     */
    fun clearAll() {
        try {
            val index = downloadIndex
            if (index != null) {
                // Collect IDs first, then remove
                val ids = mutableListOf<String>()
                // IDs are gathered before any removal so the cursor is closed before the index is
                // changed.
                index.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        ids.add(cursor.download.request.id)
                    }
                }
                ids.forEach { index.removeDownload(it) }
            }
            // Clears metadata even when the index was never initialized.
            metadataPrefs?.edit()?.clear()?.apply()
        } catch (_: Exception) { }
    }
}
