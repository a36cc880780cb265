package com.valsafen.android.internal.drm

import androidx.annotation.OptIn
import androidx.collection.LruCache
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyStatus
import androidx.media3.exoplayer.drm.ExoMediaDrm.OnKeyStatusChangeListener
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig

import java.util.UUID

/**
 * Tracks the key statuses for key ids in DrmInitData.
 *
 * Can be used to get information about whether certain keys are available.
 */
@OptIn(UnstableApi::class)
@Suppress("UnstableApiUsage")
internal class KeyStatusTracker : OnKeyStatusChangeListener {

    // === Fields ===

    private val keyStatusesBySessionId: LruCache<SessionId, MutableList<KeyStatus>> = LruCache(8)
    /**
     * Extracting key ids from DrmInitData is cached per scheme UUID and init data. Both caches
     * hold at most 8 entries and evict the least recently used.
     */
    private val keyIdsForDrmInitData: LruCache<Pair<UUID, DrmInitData>, List<KeyId>> = LruCache(8)

    // === Public API ===

    /**
     * Detect whether any of the [format]'s [DrmInitData] key ids has a known key status that is not usable.
     *
     * @param drmSession the [DrmSession] that contains the media drm session
     * @param format the [Format] whose key ids are checked
     */
    fun hasMissingKey(drmSession: DrmSession, format: Format): Boolean {
        // The cast inside getSessionId throws if the session's crypto config is not a
        // FrameworkCryptoConfig.
        val sessionId = getSessionId(drmSession)
        val keyIds = format.drmInitData?.let { drmInitData ->
            val schemeUuid = drmSession.schemeUuid
            val cacheKey = schemeUuid to drmInitData
            // The lookup is keyed by scheme as well, because the same init data can yield
            // different key ids per scheme.
            keyIdsForDrmInitData[cacheKey] ?: drmInitData.getKeyIds(schemeUuid).also {
                keyIdsForDrmInitData.put(cacheKey, it)
            }
        } ?: emptyList()

        // With no statuses recorded for the session, nothing is reported missing.
        val keyStatuses = keyStatusesBySessionId[sessionId] ?: return false
        // A key id with no recorded status counts as not missing. Only a known status other than 0
        // or 5 makes the result true.
        return keyIds.any { keyId ->
            val bytesKeyId = keyId.toBytes()
            val keyStatus = keyStatuses.find { keyStatus -> keyStatus.keyId.contentEquals(bytesKeyId) }
            // status codes 0 and 5 are not treated as missing
            keyStatus != null && keyStatus.statusCode != 0 && keyStatus.statusCode != 5
        }
    }

    /**
     * Key ids that already have a status keep it, so this never overrides a status reported by the
     * DRM.
     */
    fun markUnknownKeysAsUnusable(drmSession: DrmSession, keyIds: List<KeyId>) {
        val sessionId = getSessionId(drmSession)
        val keyStatuses = keyStatusesBySessionId[sessionId] ?: mutableListOf<KeyStatus>().also {
            keyStatusesBySessionId.put(sessionId, it)
        }
        for (keyId in keyIds) {
            val bytesKeyId = keyId.toBytes()
            val keyStatus = keyStatuses.find { keyStatus -> keyStatus.keyId.contentEquals(bytesKeyId) }
            if (keyStatus == null) {
                // Status code 1 is recorded for key ids that have no status yet.
                keyStatuses.add(KeyStatus(1, bytesKeyId))
            }
        }
    }

    // === Implementation of OnKeyStatusChangeListener ===

    override fun onKeyStatusChange(
        mediaDrm: ExoMediaDrm,
        sessionId: ByteArray,
        exoKeyInformation: List<KeyStatus>,
        hasNewUsableKey: Boolean,
    ) {
        // Each callback replaces the whole list for the session, so keys marked earlier by
        // markUnknownKeysAsUnusable are dropped. The list is copied because it is later appended
        // to.
        keyStatusesBySessionId.put(SessionId(sessionId), exoKeyInformation.toMutableList())
    }
}

@OptIn(UnstableApi::class)
private fun getSessionId(session: DrmSession): SessionId {
    return SessionId((session.cryptoConfig as FrameworkCryptoConfig).sessionId)
}
