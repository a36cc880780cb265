package com.valsafen.android.api.source.drm

/**
 * The DRM of a source: a configuration per key system, and the vendor integration that talks to
 * the licence server.
 */
open class DRMConfiguration @JvmOverloads constructor(
    open val widevine: KeySystemConfiguration? = null,
    open val playready: KeySystemConfiguration? = null,
    val clearkey: ClearkeyKeySystemConfiguration? = null,
    val integration: DRMIntegrationId = DRMIntegrationId.CUSTOM,
    val customIntegrationId: String? = null,
    val integrationParameters: Map<String, Any> = emptyMap(),
    val queryParameters: Map<String, String>? = null,
    val isMultiSession: Boolean = false,
)
