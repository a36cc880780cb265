package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * The DRM of a source whose licences come through the vudrm integration.
 */
class VudrmDRMConfiguration @JvmOverloads constructor(
    val token: String = "",
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
) : DRMConfiguration(widevine, playready, integration = DRMIntegrationId.VUDRM)
