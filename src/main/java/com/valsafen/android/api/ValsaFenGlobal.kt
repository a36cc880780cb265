package com.valsafen.android.api

import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId

/**
 * The player's process-wide services.
 */
interface ValsaFenGlobal {
    /**
     * Makes [integrationFactory] build the integration of sources whose DRM configuration names
     * [integrationId], for [keySystem].
     */
    fun registerContentProtectionIntegration(
        integrationId: String,
        keySystem: KeySystemId,
        integrationFactory: ContentProtectionIntegrationFactory,
    )
}
