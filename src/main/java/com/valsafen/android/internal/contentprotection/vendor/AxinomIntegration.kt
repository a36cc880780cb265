/*
 * Adds the Axinom token to license requests for PlayReady and Widevine. register maps the Axinom
 * integration id to one shared factory for both key systems. The factory accepts only an
 * AxinomDRMConfiguration and wraps it in an AxinomIntegration. On each license request, the token
 * goes into the X-AxDRM-Message header unless the caller already set that header, and the request
 * is then handled by the base class.
 */
package com.valsafen.android.internal.contentprotection.vendor

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration

/**
 * Header name for the Axinom DRM message.
 */
private const val axinomDrmMessageHeader = "X-AxDRM-Message"

internal class AxinomIntegration(private val drmConfiguration: AxinomDRMConfiguration) : ContentProtectionIntegration() {

  override fun onLicenseRequest(
      request: Request,
      callback: LicenseRequestCallback,
  ) {
    val authenticationToken = drmConfiguration.token
    // if X-AxDRM-Message header not already configured, add it
    if (!request.headers.containsKey(axinomDrmMessageHeader)) {
      request.headers[axinomDrmMessageHeader] = authenticationToken
    }
    // The header is written before delegating, so the base handling sees the request with it.
    super.onLicenseRequest(request, callback)
  }

  internal companion object Companion {
    @JvmStatic
    fun register(global: ValsaFenGlobal) {
      // The same factory object serves both key systems, so the DRM configuration alone decides
      // which integration is built.
      global.registerContentProtectionIntegration(DRMIntegrationId.AXINOM.integrationId, KeySystemId.PLAYREADY, AxinomIntegrationFactory)
      global.registerContentProtectionIntegration(DRMIntegrationId.AXINOM.integrationId, KeySystemId.WIDEVINE, AxinomIntegrationFactory)
    }
  }

  object AxinomIntegrationFactory: ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      // A wrong configuration type throws IllegalArgumentException instead of yielding null.
      if (configuration !is AxinomDRMConfiguration) {
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${AxinomDRMConfiguration::class.simpleName}")
      }
      return AxinomIntegration(configuration)
    }
  }
}
