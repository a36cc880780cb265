/*
 * Supplies Media3 with a DRM session manager for each media item, reading the source's DRM
 * settings from the item's extras. get() reuses one cached DefaultDrmSessionManager while the DRM
 * configuration and offline key set id match the previous call. Otherwise it calls build(), which
 * picks the first supported key system, routes license requests through
 * ContentProtectionDrmCallback, and applies any offline key set id found in the download cache.
 * The three mutable fields form that cache and are always written together.
 */
package com.valsafen.android.internal.drm

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm.OnKeyStatusChangeListener
import androidx.media3.exoplayer.drm.FrameworkMediaDrm

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.internal.cache.DrmDataStore
import com.valsafen.android.internal.cache.media3.filterBySource
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.SourcePayload

import java.util.UUID

@OptIn(UnstableApi::class)
class DrmSessionManagerFactory(
  private val network: NetworkManager,
  private val cache: Cache?,
  private val config: ValsaFenConfig? = null,
  private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry,
  private val keyStatusChangeListener: OnKeyStatusChangeListener? = null,
  private val licenseRequestListener: LicenseRequestListener? = null,
) : DrmSessionManagerProvider {

  private var manager: DrmSessionManager? = null
  private var drmConfiguration: DRMConfiguration? = null
  private var offlineKeySetId: ByteArray? = null

  /**
   * Multi-session is enabled if either the source or the global config asks for it. In
   * MODE_PLAYBACK, a non-null key set id makes the manager restore stored offline keys; with null,
   * it requests licenses online.
   */
  fun build(drmConfiguration: DRMConfiguration, offlineKeySetId: ByteArray? = null): DefaultDrmSessionManager {
    val drmCallback = ContentProtectionDrmCallback(network, drmConfiguration, contentProtectionIntegrationInitProvider, licenseRequestListener)
    val builder = DefaultDrmSessionManager.Builder()
    val (drmUuid, keySystemConfiguration) = findSupportedScheme(drmConfiguration)
    builder.setMultiSession(drmConfiguration.isMultiSession || (config?.isMultiSession == true))
    builder.setUuidAndExoMediaDrmProvider(drmUuid, ConfiguredDrmProvider(keySystemConfiguration))
    return builder
      .build(drmCallback).apply {
        setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineKeySetId)
      }
  }

  override fun get(mediaItem: MediaItem): DrmSessionManager {
    // Reuse the same DefaultDrmSessionManager while the DRM configuration and offline key set id stay the same
    val payload = SourcePayload.fromBundle(
      checkNotNull(mediaItem.mediaMetadata.extras)
    )
    // Items without DRM get the unsupported manager and leave the cached one untouched.
    // checkNotNull above throws IllegalStateException when the item has no extras.
    val drm = payload.typedSource.drm ?: return DefaultDrmSessionManager.DRM_UNSUPPORTED
    val offlineKeySetId = getOfflineKeySetId(payload.typedSource)

    // contentEquals compares key set ids by content and treats two nulls as equal, so a source
    // with no offline keys keeps reusing its manager.
    return (manager?.takeUnless {
      drm != drmConfiguration || !offlineKeySetId.contentEquals(this.offlineKeySetId)
    } ?: build(drm, offlineKeySetId).also {
      drmConfiguration = drm
      this.offlineKeySetId = offlineKeySetId
      manager = it
    })
  }

  /**
   * Returns null when there is no cache or no task for this source's src. Otherwise it scans the
   * tasks lazily, skips those without stored DRM info, and returns the first key set id it finds.
   */
  internal fun getOfflineKeySetId(source: TypedSource): ByteArray? {
    val cache = cache ?: return null
    val tasks = cache.tasks
    val thisSourceTasks = tasks.filterBySource(source.src)
    if (thisSourceTasks.isEmpty()) {
      return null
    }
    // Throws IllegalStateException if the DRM data store has no instance, but this is reached only
    // when matching tasks exist.
    val drmStore = checkNotNull(DrmDataStore.getInstance())
    return thisSourceTasks.asSequence()
      .filter { task -> drmStore.hasDrmInfo(task.id) }
      .flatMap { task -> drmStore.getTaskDrmData(task.id) }
      .firstNotNullOfOrNull { drmData -> drmStore.getOfflineKeySetId(drmData) }
  }

  /**
   * Acquires the framework MediaDrm for the scheme chosen in build() and configures it before
   * Media3 uses it.
   */
  inner class ConfiguredDrmProvider(private val keySystemConfiguration: KeySystemConfiguration?) : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
      return FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid).apply {
        // To manually overwrite the securityLevel to L3 (software decrypt)
        if (uuid == C.WIDEVINE_UUID && keySystemConfiguration?.forceSoftwareDecrypt == true) {
          setPropertyString("securityLevel", "L3")
        }
        // The key status listener is attached to each MediaDrm this provider acquires.
        keyStatusChangeListener?.let {
          setOnKeyStatusChangeListener(it)
        }
      }
    }
  }
}

/**
 * Picks the key system in the order Widevine, PlayReady, ClearKey, taking the first one that is
 * both configured and supported by the device. If none qualifies, Widevine is returned with its
 * configuration, which may be null. For example, a source with only PlayReady on a device without
 * PlayReady gets the Widevine UUID and a null configuration.
 */
@OptIn(UnstableApi::class)
private fun findSupportedScheme(drmConfiguration: DRMConfiguration): Pair<UUID, KeySystemConfiguration?> {
  return when {
    drmConfiguration.widevine != null && FrameworkMediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID) -> C.WIDEVINE_UUID to drmConfiguration.widevine
    drmConfiguration.playready != null && FrameworkMediaDrm.isCryptoSchemeSupported(C.PLAYREADY_UUID) -> C.PLAYREADY_UUID to drmConfiguration.playready
    drmConfiguration.clearkey != null && FrameworkMediaDrm.isCryptoSchemeSupported(C.CLEARKEY_UUID) -> C.CLEARKEY_UUID to drmConfiguration.clearkey
    else -> C.WIDEVINE_UUID to drmConfiguration.widevine
  }
}
