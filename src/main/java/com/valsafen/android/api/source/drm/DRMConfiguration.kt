package com.valsafen.android.api.source.drm

import com.valsafen.android.api.contentprotection.KeySystemId

/**
 * The DRM of a source: a configuration per key system, and the vendor integration that talks to
 * the licence server.
 */
open class DRMConfiguration @JvmOverloads constructor(
    val widevine: KeySystemConfiguration? = null,
    val playready: KeySystemConfiguration? = null,
    val clearkey: ClearkeyKeySystemConfiguration? = null,
    val integration: DRMIntegrationId = DRMIntegrationId.CUSTOM,
    val customIntegrationId: String? = null,
    val integrationParameters: Map<String, Any> = emptyMap(),
    val queryParameters: Map<String, String>? = null,
    val isMultiSession: Boolean = false,
) {
    fun getKeySystemConfiguration(keySystemId: KeySystemId): KeySystemConfiguration? = when (keySystemId) {
        KeySystemId.WIDEVINE -> widevine
        KeySystemId.PLAYREADY -> playready
        KeySystemId.CLEAR_KEY -> clearkey
        KeySystemId.FAIRPLAY -> null
    }
}
