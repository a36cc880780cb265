/*
 * Persists the offline DRM bookkeeping of the cache in the private SharedPreferences file
 * valsafen_drm_data. Under task.<task id> it stores a task's key ids joined by commas. Under
 * key.<key id> it stores that key's offline key set id, Base64-encoded without line wraps.
 * ContextCache installs the shared instance.
 */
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

    fun saveTaskDrmData(taskId: String, keyIds: List<UUID>) =
        preferences.edit().putString("task.$taskId", keyIds.joinToString(",")).apply()

    /**
     * Only the task's key-id list is removed; the key.<id> entries stay.
     */
    fun removeTaskDrmData(taskId: String) = preferences.edit().remove("task.$taskId").apply()

    /**
     * Stores [keySetId] as the offline key set of each key id. The third argument, which the
     * cacher always passes as null, is not kept.
     */
    fun saveSessions(keyIds: List<UUID>, keySetId: ByteArray, @Suppress("UNUSED_PARAMETER") unused: Any?) {
        val encoded = Base64.encodeToString(keySetId, Base64.NO_WRAP)
        // All the key ids share the one encoded value and are written in a single edit, which is
        // applied asynchronously.
        preferences.edit().apply { keyIds.forEach { putString("key.$it", encoded) } }.apply()
    }

    companion object {
        /** Set by the cache that owns the store; null while there is none. */
        internal var instance: DrmDataStore? = null

        fun getInstance(): DrmDataStore? = instance
    }
}
