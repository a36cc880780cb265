package com.valsafen.android.internal.contentprotection.integration

import android.util.Log

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.contentprotection.ContentProtectionConfiguration

class ContentProtectionIntegrationRegistry {
  private val contentProtectionIntegrationInits: MutableList<ContentProtectionConfiguration> = mutableListOf()

  fun buildContentProtectionIntegration(integrationId: String, keySystem: KeySystemId, drmConfiguration: DRMConfiguration): ContentProtectionIntegration? {
    // Returns null when no registration matches both the integration id and the key system.
    return contentProtectionIntegrationInits.find {
      it.integrationId == integrationId && it.keySystem == keySystem
    }?.buildContentProtectionIntegration(drmConfiguration)
  }

  /**
   * Registers a content protection integration factory for an integrationId and a key system. For each combination of
   * integrationId and key system at most one integration is registered; an earlier registration is replaced.
   * @param keySystem The key system for which the integration is registered.
   * @param integrationFactory A factory that creates the content protection integration for a matching [DRMConfiguration].
   */
  fun registerContentProtectionIntegration(integrationId: String, keySystem: KeySystemId, integrationFactory: ContentProtectionIntegrationFactory) {
    // remove the old registration if any
    contentProtectionIntegrationInits.removeAll { configuration ->
      val isSameIntegration = configuration.integrationId == integrationId && configuration.keySystem == keySystem
      if (isSameIntegration) {
        // Only warns; the replacement still goes ahead.
        Log.w("ValsaFen Global", "Overwriting an earlier registered integration for $integrationId and $keySystem.")
      }
      isSameIntegration
    }

    // register the new integration with the specified key system
    contentProtectionIntegrationInits.add(ContentProtectionConfiguration(
        integrationId, keySystem, integrationFactory
    ))
  }
}
