/*
 * Rewrites certificate and license requests so that the binary challenge is sent inside a JSON
 * body together with the configured token and key id. If the request has no URL, it uses a default
 * URL chosen per key system. The companion register call installs two stateless factory objects
 * that differ only in which default URL they pass in. Both request callbacks go through
 * buildDrmRequest and report any exception through the callback instead of throwing it.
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
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.encodeToByteArray
import kotlin.collections.toUByteArray
import kotlin.collections.mapOf

/**
 * This default is used only when a request arrives with an empty URL, and only by the PlayReady
 * factory.
 */
private const val defaultPlayReadyLicenseUrl = "https://playready-license.drm.technology/rightsmanager.asmx"

private const val defaultWidevineLicenseUrl = "https://widevine-proxy.drm.technology/proxy"

class VudrmIntegration(
  private val drmConfiguration: VudrmDRMConfiguration,
  private val defaultLicenseUrl: String,
) : ContentProtectionIntegration() {

  companion object {

    @JvmStatic
    fun register(global: ValsaFenGlobal) {
      global.registerContentProtectionIntegration(DRMIntegrationId.VUDRM.integrationId, KeySystemId.PLAYREADY, VudrmPlayReadyFactory)
      global.registerContentProtectionIntegration(DRMIntegrationId.VUDRM.integrationId, KeySystemId.WIDEVINE, VudrmWidevineFactory)
    }
  }

  /**
   * This is a singleton because building an integration needs only the configuration and a default
   * URL, with no context.
   */
  object VudrmPlayReadyFactory : ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      if (configuration !is VudrmDRMConfiguration) {
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}")
      }
      return VudrmIntegration(configuration, defaultPlayReadyLicenseUrl)
    }
  }

  object VudrmWidevineFactory : ContentProtectionIntegrationFactory {
    override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
      if (configuration !is VudrmDRMConfiguration) {
        throw IllegalArgumentException("Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}")
      }
      return VudrmIntegration(configuration, defaultWidevineLicenseUrl)
    }
  }

  fun buildDrmRequest(request: Request): Request {
    // A missing challenge throws here, and the callers below turn that into callback.error.
    val body = request.body ?: throw IllegalStateException("The request body can not be null")

    // Only an empty string triggers the fallback, so a non-empty URL from the source is kept as
    // is.
    if (request.url.isEmpty()) {
      request.url = defaultLicenseUrl
    }
    // This is set on every request and overwrites any Content-Type already present.
    request.headers["Content-Type"] = "text/plain"

    // The lookup yields null when the parameters have no keyId entry.
    val keyId = drmConfiguration.integrationParameters["keyId"]
    // toUByteArray reads each byte as unsigned before the conversion to Int, so a byte -1 becomes
    // 255 and every drm_info entry lies in 0..255.
    try {
      // Wraps the original challenge in a JSON body together with the token and key id
      val postData = JSONObject(
        mapOf(
          "token" to drmConfiguration.token,
          "drm_info" to JSONArray(body.toUByteArray().map { it.toInt() }),
          "kid" to keyId,
        ),
      )
      // The serialized JSON text replaces the binary challenge as the body.
      request.body = postData.toString().encodeToByteArray()
    } catch (e: JSONException) {
      // On a JSON failure the request is still returned, with the new URL and header but its
      // original body.
      e.printStackTrace()
    }
    return request
  }

  /**
   * Certificate and license requests are rewritten the same way, and any Throwable is passed to
   * callback.error rather than reaching the caller.
   */
  override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
    try {
      callback.request(buildDrmRequest(request))
    } catch (e: Throwable) {
      callback.error(e)
    }
  }

  /**
   * This mirrors onCertificateRequest but uses the license callback.
   */
  override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
    try {
      callback.request(buildDrmRequest(request))
    } catch (e: Throwable) {
      callback.error(e)
    }
  }
}
