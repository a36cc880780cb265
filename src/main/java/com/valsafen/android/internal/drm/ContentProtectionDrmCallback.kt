/*
 * Turns Media3 DRM key and provisioning requests into HTTP calls and returns the raw response
 * bytes. For key requests, executeKeyRequest maps the scheme UUID to a key system and blocks on
 * acquireLicense. acquireLicense either builds a ClearKey licence locally from configured keys or
 * sends a POST with merged headers and query parameters. On that network path, a per-key-system
 * cached integration may rewrite the request, supply the response itself, or rewrite the returned
 * data. Both key and provisioning requests go through executeHttpRequest, which wraps any failure
 * in MediaDrmCallbackException.
 */
package com.valsafen.android.internal.drm

import android.net.Uri
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.ClearkeyKeySystemConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.internal.contentprotection.ResponseData
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.util.UUID

class ContentProtectionDrmCallback(
  private val network: NetworkManager,
  private val drmConfiguration: DRMConfiguration?,
  private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry,
  private val licenseRequestListener: LicenseRequestListener? = null
) : MediaDrmCallback {

  /**
   * A null value records that building an integration for that key system returned nothing, so
   * containsKey, not a null check, decides whether to build again.
   */
  private val contentProtectionIntegrations: MutableMap<KeySystemId, ContentProtectionIntegration?> =
    mutableMapOf()

  suspend fun acquireLicense(
    keySystemId: KeySystemId,
    request: ExoMediaDrm.KeyRequest
  ): ByteArray {
    val keySystemConfig = drmConfiguration?.let { getKeySystemConfiguration(it, keySystemId) }
    val clearkeyKeys = (keySystemConfig as? ClearkeyKeySystemConfiguration)?.keys
    // Configured keys skip the network: one key yields
    // {"keys":[{"kty":"oct","kid":<id>,"k":<value>}]} as UTF-8 bytes.
    if (!clearkeyKeys.isNullOrEmpty()) {
      val jsonKeys = clearkeyKeys.map { mapOf("kty" to "oct", "kid" to it.id, "k" to it.value) }
      val json = JSONObject(mapOf("keys" to jsonKeys)).toString()
      return json.encodeToByteArray()
    } else {
      // A configured URL that is null or empty falls back to the URL carried by the DRM key
      // request.
      val urlStr =
        keySystemConfig?.licenseAcquisitionURL?.ifEmpty { request.licenseServerUrl }
          ?: request.licenseServerUrl
      run {
        val headers = when (keySystemId) {
          KeySystemId.PLAYREADY -> mutableMapOf(
            Pair("Content-Type", "text/xml"),
            Pair(
              "SOAPAction",
              "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
            )
          )

          else -> mutableMapOf(Pair("Content-Type", "application/octet-stream"))
        }
        // Configured headers are added after the defaults, so a configured Content-Type replaces
        // the default one.
        keySystemConfig?.let {
          headers.putAll(it.headers)
        }

        // Key-system parameters are put after DRM-wide ones and win on a shared name.
        val mergedQueryParameters = mutableMapOf<String, String>()
        drmConfiguration?.queryParameters?.let { mergedQueryParameters.putAll(it) }
        keySystemConfig?.let {
          mergedQueryParameters.putAll(it.queryParameters)
        }
        var urlStrWithQueryParameters = if (mergedQueryParameters.isEmpty()) {
          urlStr
        } else {
          val uri = Uri.parse(urlStr)
          // Only the first value of a repeated URL parameter survives here, and merged parameters
          // override URL ones, e.g. ?a=1&b=2 with {b=3} becomes ?a=1&b=3.
          val uriQueryParameters =
            uri.queryParameterNames.mapNotNull { key -> uri.getQueryParameter(key)?.let { key to it } }
              .toMap().toMutableMap()
          uriQueryParameters += mergedQueryParameters
          val uriBuilder = uri.buildUpon()
          // Clearing before re-appending keeps overridden names from appearing twice.
          uriBuilder.clearQuery()
          for ((queryName, queryValue) in uriQueryParameters) {
            uriBuilder.appendQueryParameter(queryName, queryValue)
          }
          uriBuilder.toString()
        }

        var licenseRequest = Request(urlStrWithQueryParameters)
        licenseRequest.method = RequestMethod.POST
        licenseRequest.headers = headers
        licenseRequest.body = request.data

        // Integrations are created once per key system and cached, including a missing one
        val contentProtectionIntegrationToUse = drmConfiguration?.let {
          // A CUSTOM integration without a custom id leaves no integration to use, and nothing is
          // cached for that case.
          val integrationId = when (val integration = drmConfiguration.integration) {
            DRMIntegrationId.CUSTOM -> drmConfiguration.customIntegrationId ?: return@let null
            else -> integration.integrationId
          }
          if (contentProtectionIntegrations.containsKey(keySystemId)) {
            contentProtectionIntegrations[keySystemId]
          } else {
            contentProtectionIntegrationInitProvider
              .buildContentProtectionIntegration(integrationId, keySystemId, drmConfiguration)
              .also { contentProtectionIntegrations[keySystemId] = it }
          }
        }

        // The integration either returns a possibly changed request to send, or a finished
        // response that is returned without any HTTP call.
        if (contentProtectionIntegrationToUse != null) {
          val result = runWithLicenseRequestCallback {
            contentProtectionIntegrationToUse.onLicenseRequest(licenseRequest, it)
          }
          when (result) {
            is LicenseResult.LicenseRequestResult -> licenseRequest = result.request
            is LicenseResult.LicenseResponseResult -> return result.response
          }
        }

        // A vendor integration may give its default licence URL; without one there is nowhere to ask.
        if (licenseRequest.url.isEmpty()) {
          throw MediaDrmCallbackException(IllegalStateException("No license URL"))
        }
        // Do the actual network request
        val response = executeHttpRequest(licenseRequest, getLicenseRequestSubType(keySystemId))
        var newResponseData = response.body
        newResponseData?.let {
          // ClearKey license bodies are passed through adjustClearKeyResponseData before being
          // returned.
          if (keySystemId == KeySystemId.CLEAR_KEY) {
            newResponseData = adjustClearKeyResponseData(it)
          }
        }
        // Invoke callback
        if (contentProtectionIntegrationToUse != null) {
          // The integration is handed the original response object, so the ClearKey-adjusted bytes
          // are replaced by whatever it returns.
          newResponseData = runWithLicenseResponseCallback {
            contentProtectionIntegrationToUse.onLicenseResponse(response, it)
          }
        }
        // Falls back to the raw body, then to an empty array when the response had no body.
        return newResponseData ?: response.body ?: ByteArray(0)
      }
    }
  }

  /**
   * runBlocking holds the calling thread until the licence, including any integration callbacks,
   * is fetched; an unknown UUID throws before the listener is notified.
   */
  override fun executeKeyRequest(uuid: UUID, keyRequest: ExoMediaDrm.KeyRequest): MediaDrmCallback.Response {
    val keySystemId =
      keySystemFromUuid(uuid)
        ?: throw MediaDrmCallbackException(IllegalStateException("Unsupported key system with UUID=$uuid"))
    licenseRequestListener?.onLicenseRequest(keySystemId)
    val licenseResponse = runBlocking {
      acquireLicense(keySystemId, keyRequest)
    }
    return MediaDrmCallback.Response(licenseResponse)
  }

  override fun executeProvisionRequest(
    uuid: UUID,
    provisionRequest: ExoMediaDrm.ProvisionRequest
  ): MediaDrmCallback.Response {
    // The provisioning payload is sent as a UTF-8 signedRequest query parameter on the default
    // URL, with an empty POST body.
    return keySystemFromUuid(uuid)?.let { keySystemId ->
      val url = Uri.parse(provisionRequest.defaultUrl).buildUpon().appendQueryParameter(
        "signedRequest",
        Util.fromUtf8Bytes(provisionRequest.data)
      ).toString()
      runBlocking {
        val nativeRequest = Request(url)
        nativeRequest.method = RequestMethod.POST
        val response = executeHttpRequest(nativeRequest, getCertificateRequestSubType(keySystemId))
        return@runBlocking MediaDrmCallback.Response(response.body!!)
      }
    }
      ?: throw MediaDrmCallbackException(IllegalStateException("Unsupported key system with UUID=$uuid"))

  }

  suspend fun executeHttpRequest(
    request: Request,
    requestSubType: RequestSubType
  ): Response {
    // These start from the request and are updated once the response opens, so a later failure
    // reports the final URL and received headers.
    var responseUrl = Uri.parse(request.url)
    var responseHeaders: Map<String, String> = emptyMap()
    val interceptableRequest = network.createInterceptableRequest(
      request.method.name,
      URL(responseUrl.toString()),
      request.headers,
      request.body,
      RequestType.CONTENT_PROTECTION,
      requestSubType
    )
    // use closes the interceptable request whether open succeeds or throws.
    return interceptableRequest.use {
      try {
        val response = interceptableRequest.open()
        responseUrl = Uri.parse(response.url.toString())
        responseHeaders = response.headers
        val status = response.status
        val statusText = response.statusText
        // Non-2xx statuses become an IOException so the catch below reports them like transport
        // errors.
        if (status !in 200..299) throw IOException("Error during HTTP request - status: $status, statusText: $statusText")
        ResponseData(
          request,
          responseUrl.toString(),
          status,
          statusText ?: "",
          responseHeaders,
          response.getBody()
        )
      } catch (e: Exception) {
        // The DataSpec is rebuilt from the request so the exception describes what was sent.
        val dataSpec = DataSpec.Builder()
          .setUri(Uri.parse(request.url))
          .setHttpRequestHeaders(request.headers)
          .setHttpMethod(toDataSpecHttpMethod(request.method))
          .setHttpBody(request.body)
          .setCustomData(DataSpecMetadata(3))
          .build()
        // Each header value is wrapped in a one-element list to match the exception's multi-value
        // header map, and 0 is passed as the byte count.
        throw MediaDrmCallbackException(
          dataSpec,
          responseUrl,
          responseHeaders.mapValues { entry -> listOf(entry.value) },
          0, e
        )
      }
    }
  }
}
