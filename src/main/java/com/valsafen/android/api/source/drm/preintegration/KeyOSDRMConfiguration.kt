package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId

/**
 * The DRM of a source whose licences come through the keyos integration.
 */
class KeyOSDRMConfiguration @JvmOverloads constructor(
    val customdata: String? = null,
    @Transient override val widevine: KeyOSKeySystemConfiguration? = null,
    @Transient override val playready: KeyOSKeySystemConfiguration? = null,
) : DRMConfiguration(widevine, playready, integration = DRMIntegrationId.KEYOS)
