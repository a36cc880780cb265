/*
 * Adds Titanium headers to every certificate and license request, then hands the request on to the
 * base integration's handling. The companion register call installs two factories under the
 * Titanium integration id, one for PlayReady and one for Widevine. Each factory checks that it was
 * given a TitaniumDRMConfiguration and decides which TitaniumCdm the headers are built for. The
 * context, configuration and CDM are kept for the integration's life and reused on each request.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.internal.contentprotection.vendor.titanium.TitaniumCdm
import com.valsafen.android.internal.contentprotection.vendor.titanium.TitaniumHeaderProvider

class TitaniumIntegration(
  private val context: Context,
  private val configuration: TitaniumDRMConfiguration,
  private val cdmDescription: TitaniumCdm,
) : ContentProtectionIntegration() {

  companion object {

    @JvmStatic
    fun register(global: ValsaFenGlobal, context: Context) {
      // Both registrations use the same integration id and differ only in key system, so one call
      // covers both.
      global.registerContentProtectionIntegration(DRMIntegrationId.TITANIUM.integrationId, KeySystemId.PLAYREADY, TitaniumPlayReadyFactory(context))
      global.registerContentProtectionIntegration(DRMIntegrationId.TITANIUM.integrationId, KeySystemId.WIDEVINE, TitaniumWidevineFactory(context))
    }
  }

  class TitaniumPlayReadyFactory(private val context: Context) : ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      if (configuration !is TitaniumDRMConfiguration) {
        // Any other configuration type is rejected here because the header builder is later handed
        // this object as a Titanium configuration.
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}")
      }
      // Only the exact string "3" selects PlayreadyV3; "2", "3.0" or any other value falls back to
      // PlayreadyV2.
      val cdm = if (configuration.version == "3") TitaniumCdm.PlayreadyV3 else TitaniumCdm.PlayreadyV2
      return TitaniumIntegration(context, configuration, cdm)
    }
  }

  class TitaniumWidevineFactory(private val context: Context) : ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      if (configuration !is TitaniumDRMConfiguration) {
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}")
      }
      // Widevine has a single CDM description, so the configured version is not read.
      return TitaniumIntegration(context, configuration, TitaniumCdm.Widevine)
    }
  }

  override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
    // putAll overwrites any header of the same name already on the request before the base class
    // continues with it.
    request.headers.putAll(TitaniumHeaderProvider.createTitaniumHeaders(context, configuration, cdmDescription))
    super.onCertificateRequest(request, callback)
  }

  override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
    // The same header set as for certificates is rebuilt on each call rather than cached.
    request.headers.putAll(TitaniumHeaderProvider.createTitaniumHeaders(context, configuration, cdmDescription))
    super.onLicenseRequest(request, callback)
  }
}
