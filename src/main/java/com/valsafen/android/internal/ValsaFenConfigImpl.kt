/*
 * Holds a player configuration as a data class implementing ValsaFenConfig, with license and
 * licenseUrl left mutable after construction. Integration settings live in a private map keyed by
 * IntegrationType and are read back untyped.
 */
package com.valsafen.android.internal

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.pip.PipConfiguration
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.theolive.THEOLiveConfig

internal data class ValsaFenConfigImpl(
        override val isMultiSession: Boolean,
        override var license: String?,
        override var licenseUrl: String?,
        override val pip: PipConfiguration?,
        override val network: NetworkConfiguration?,
        override val theoLive: THEOLiveConfig?,
        private val integrationConfigurations: Map<IntegrationType, Any>,
        override val isAutoIntegrations: Boolean,
        override val isTunnelingEnabled: Boolean,
        override val useSystemCaptionStyle: Boolean,
        override val cmcd: CMCDConfiguration?,
        override val hlsDateRange: Boolean
) : ValsaFenConfig {

    /**
     * Returns null when no entry was supplied for the type, and callers must cast the result
     * themselves.
     */
    fun getIntegrationConfiguration(integrationType: IntegrationType): Any? {
        return integrationConfigurations[integrationType]
    }

}
