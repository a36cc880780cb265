/*
 * A single-method factory, so a Kotlin lambda can build one integration per DRM configuration.
 */
package com.valsafen.android.api.contentprotection

import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * Builds the [ContentProtectionIntegration] of a source's [DRMConfiguration].
 */
fun interface ContentProtectionIntegrationFactory {
    fun build(configuration: DRMConfiguration): ContentProtectionIntegration
}
