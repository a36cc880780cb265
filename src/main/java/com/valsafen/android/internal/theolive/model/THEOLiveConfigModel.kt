package com.valsafen.android.internal.theolive.model

import com.valsafen.android.api.theolive.THEOLiveConfig

/**
 * The [THEOLiveConfig] that [THEOLiveConfig.Builder.build] makes.
 */
@Suppress("OVERRIDE_DEPRECATION")
data class THEOLiveConfigModel(
    override val externalSessionId: String?,
    override val analyticsDisabled: Boolean,
    override val discoveryUrl: String?,
) : THEOLiveConfig
