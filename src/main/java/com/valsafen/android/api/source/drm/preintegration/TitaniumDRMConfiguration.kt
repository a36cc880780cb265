package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * The DRM of a source whose licences come through the titanium integration; [version] is one of
 * [VALID_VERSIONS].
 */
class TitaniumDRMConfiguration @JvmOverloads constructor(
    val version: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
) : DRMConfiguration(widevine, playready, integration = DRMIntegrationId.TITANIUM)

/**
 * @suppress
 */
val VALID_VERSIONS: MutableList<String> = mutableListOf<String>("2", "3")
