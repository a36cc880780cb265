package com.valsafen.android.internal.cache

import android.content.Context
import android.util.Base64
import java.util.UUID

/**
 * The DRM data of the offline cache, kept across restarts: the key ids of each caching task and the
 * offline key set id stored for each key id.
 */
class DrmDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("valsafen_drm_data", Context.MODE_PRIVATE)

    fun hasDrmInfo(taskId: String): Boolean = preferences.contains("task.$taskId")

    fun getTaskDrmData(taskId: String): List<UUID> =
        preferences.getString("task.$taskId", null)?.split(',')?.map(UUID::fromString) ?: emptyList()

    fun getOfflineKeySetId(keyId: UUID): ByteArray? =
        preferences.getString("key.$keyId", null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    companion object {
        /** Set by the cache that owns the store; null while there is none. */
        internal var instance: DrmDataStore? = null

        fun getInstance(): DrmDataStore? = instance
    }
}
