/*
 * Adapts content protection requests for Azure DRM with PlayReady and Widevine. register maps the
 * Azure integration id to one factory for both key systems. The factory builds an AzureIntegration
 * only from an AzureDRMConfiguration. Certificate requests are sent to the configured certificate
 * URL when it is set. Every license request carries the configured token as a bearer Authorization
 * header. Both hooks then pass the changed request to the base class.
 */
package com.valsafen.android.internal.contentprotection.vendor

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration

internal class AzureIntegration(private val drmConfiguration: AzureDRMConfiguration) : ContentProtectionIntegration() {
  override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
    val certificateURL = drmConfiguration.certificateURL
    // With an empty certificateURL, the request keeps its original URL.
    if (certificateURL.isNotEmpty()) {
      request.url = certificateURL
    }
    super.onCertificateRequest(request, callback)
  }

  override fun onLicenseRequest(
      request: Request,
      callback: LicenseRequestCallback) {
    // Unlike the Axinom integration, any Authorization value the caller set is replaced.
    val authenticationToken = drmConfiguration.token
    // always override the Authorization header with the bearer token
    request.headers["Authorization"] = "Bearer " + authenticationToken
    // Delegation comes last, so the base handling receives the header already set.
    super.onLicenseRequest(request, callback)
  }

  internal companion object {
    @JvmStatic
    fun register(global: ValsaFenGlobal) {
      // Both key systems share one factory object, so the same configuration check applies to
      // each.
      global.registerContentProtectionIntegration(DRMIntegrationId.AZURE.integrationId, KeySystemId.PLAYREADY, AzureIntegrationFactory)
      global.registerContentProtectionIntegration(DRMIntegrationId.AZURE.integrationId, KeySystemId.WIDEVINE, AzureIntegrationFactory)
    }
  }

  object AzureIntegrationFactory: ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      // Any other configuration type throws IllegalArgumentException naming the expected class.
      if (configuration !is AzureDRMConfiguration) {
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${AzureDRMConfiguration::class.simpleName}")
      }
      return AzureIntegration(configuration)
    }
  }
}
