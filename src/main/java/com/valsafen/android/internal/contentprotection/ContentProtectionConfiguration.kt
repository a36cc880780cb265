/*
 * Pairs an integration id and a key system with the factory that makes content protection
 * integrations. The configuration keeps no integration of its own; it builds one on demand from
 * the DRM configuration passed in, so one configuration can serve any number of DRM
 * configurations.
 */
package com.valsafen.android.internal.contentprotection

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * Represents the configuration of a CDM integration. A CDM integration facilitates the integration
 * of a specific third-party DRM provider with a specific key system.
 *
 * @param factory The factory to build the content protection integration.
 */
public class ContentProtectionConfiguration(
    public val integrationId: String,
    public val keySystem: KeySystemId,
    private val factory: ContentProtectionIntegrationFactory
) {
  /**
   * Each call delegates to the factory, so every call may yield a separate integration instance.
   */
  public fun buildContentProtectionIntegration(drmConfiguration: DRMConfiguration): ContentProtectionIntegration {
    return factory.build(drmConfiguration)
  }
}
