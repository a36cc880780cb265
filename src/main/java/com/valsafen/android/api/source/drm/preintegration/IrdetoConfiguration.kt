package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * The DRM of a source whose licences come through the irdeto integration.
 */
class IrdetoConfiguration @JvmOverloads constructor(
    val crmId: String = "",
    val accountId: String = "",
    val contentId: String = "",
    val sessionId: String? = null,
    val ticket: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
) : DRMConfiguration(widevine, playready, integration = DRMIntegrationId.IRDETO)
