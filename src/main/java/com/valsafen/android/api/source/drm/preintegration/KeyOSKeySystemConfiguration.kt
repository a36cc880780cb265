package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * A key system of KeyOS, with its own customdata, which wins over the configuration's.
 */
class KeyOSKeySystemConfiguration @JvmOverloads constructor(
    licenseAcquisitionURL: String? = null,
    val customdata: String? = null,
) : KeySystemConfiguration(licenseAcquisitionURL)
