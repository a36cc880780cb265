package com.valsafen.android.api.source.drm

/**
 * Clear Key, with its keys given inline (no licence request then) or fetched from the licence URL.
 */
class ClearkeyKeySystemConfiguration @JvmOverloads constructor(
    licenseAcquisitionURL: String? = null,
    val keys: List<ClearkeyDecryptionKey>? = null,
) : KeySystemConfiguration(licenseAcquisitionURL)

/**
 * A Clear Key key and its key id, Base64.
 */
data class ClearkeyDecryptionKey(val id: String, val value: String)
