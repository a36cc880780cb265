package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * The DRM of a source whose licences come through the drmtoday integration.
 */
class DRMTodayConfiguration @JvmOverloads constructor(
    val merchant: String = "",
    val userId: String? = null,
    val sessionId: String? = null,
    val token: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
) : DRMConfiguration(widevine, playready, integration = DRMIntegrationId.DRMTODAY)
